/*
 * Gson fills products from the products array of the JSON game-list reply.
 */
package app.velrovel.APIResponse;

import java.util.ArrayList;

public class APIResponseGameList
{
    public ArrayList<ApiResponseGame> products;
}
