/*
 * Public fields mirror JSON keys: a list of game rows, a nested user wrapper and a list of steps.
 */
package app.velrovel.APIResponse;

import app.velrovel.bo.Step;

import java.util.ArrayList;

public class APIResponseGameSelect
{
    public ArrayList<Game> game;
    public APIResponseUser user;
    public ArrayList<Step> steps;

    public class Game
    {
        public int id;
        public String startpoint;
        public String webdescription;
        public String webtitle;
    }
}
