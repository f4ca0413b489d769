/*
 * Gson matches reply keys to these fields by name, hence snake_case names like is_bought;
 * ApiResponseGameView embeds one.
 */
package app.velrovel.APIResponse;

/**
 * Class that corresponds to the JSON answer
 */
public class ApiResponseGame
{
    public int id;
    public boolean is_bought;
    public int difficulty, length, estimated_minutes;
    public double latitude, longitude;
    public int player_price_cent, team_price_cent;
    public String pay_currency;
    public String webtitle, webdescription, startpoint, necessary_objects;
}
