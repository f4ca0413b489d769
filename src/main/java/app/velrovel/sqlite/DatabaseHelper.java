package app.velrovel.sqlite;

import android.content.Context;
import android.util.Log;

import app.velrovel.UtilitiesFunctions;
import app.velrovel.library.JSONParser;
import app.velrovel.library.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends server requests through JSONParser, always to the base URL for the given context, and
 * stores results through the DatabaseHandler singleton.
 */
public class DatabaseHelper {
    
    private static String KEY_SUCCESS = "success";
    private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
    // Obtiens les Datas locales pour les JSON
    public static final String TAG_GAMES = "products";
    public static final String TAG_G_ID = "id";
	public static final String TAG_NAME = "webtitle";
	public static final String TAG_DESC = "desc";
	public static final String TAG_STARTPOINT = "startpoint";
	public static final String TAG_DIFF = "difficulty";
	public static final String TAG_NECC_OBJ = "necessary_objects";
	public static final String TAG_TIME = "estimated_minutes";
	public static final String TAG_PPRICE = "player_price_cent";
	public static final String TAG_PRICE = "team_price_cent";
	public static final String TAG_DIST = "length";
	public static final String TAG_TEXT = "webdescription";
	public static final String TAG_TYPE = "type";
	public static final String TAG_SUCCESS = "success";
    
	public static final String TAG_GAME_DATA = "game";
    public static final String TAG_STEPS_DATA = "steps";
    
    public DatabaseHelper(){}
    
    
    /**
     * Fonction permettant la vérification du Login
     * @param useremail
     * @param userpassword
     * @param context
     * @return le json contenant les informations sur la "session" client
     */
    public JSONObject verifyUserLogin(String useremail, String userpassword, Context context)
    {
    	// Définition des variables de vérification et du JSONParser
    	JSONParser jsonParser = new JSONParser();
		String url_login = UtilitiesFunctions.getUrlBase(context);
		// Mise en place des arguments nécéssaires pour la connexion au serveur via le JSONParser
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", useremail));
        params.add(new BasicNameValuePair("password", userpassword));
        //Récupération des informations en Json
        JSONObject json = jsonParser.makeHttpRequest(url_login, "POST", params, context);
    	return json;
        
    }
    
    /**
     * Fonction permettant de vérifier le premier login de la session et de l'ajouter dans la DB le cas échéant
     * @param useremail
     * @param userpassword
     * @param context
     * @return String : réponse du Login | détail d'erreur
     */
    public String loginUser(String useremail, String userpassword, Context context)
    {
    	JSONObject json = verifyUserLogin(useremail,userpassword, context);
    	// Returns "1" after storing the user, or error_msg on another success value. It returns
    	// the raw success value when the error fields are absent, and null when success itself is
    	// absent.
    	String res = null;
        try {
			// Test de déconnexion ou non | json success = 0 ou 1 ou null
			if (json.getString(KEY_SUCCESS) != null) {
				res = json.getString(KEY_SUCCESS);
				// Vérification et récupération des informations Client se trouvant dans le json, puis création et écriture dans la DB de l'utilisateur (session)
				if(Integer.parseInt(res) == 1){
					DatabaseHandler db = DatabaseHandler.getInstance(context);
					db.addUser(json);
				// En cas de non reconnaissance des informations client, on récupère le code erreur
				} else {
					if (json.getString(KEY_ERROR) != null) {
						res = json.getString(KEY_ERROR_MSG);
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return res;
    }
    
    
    /**
     * Retourne les informations relatives à l'utilisateur en session sur le client
     * @param context
     * @return String
     */
    public String getUserInfo(Context context){
    	// Instanciation de la table
		String[] userInfos = new String[2];
		// Concatenation yields "lastname firstname"; a missing field appears as the word null in
		// the result.
		HashMap<String, String> user = new HashMap<String, String>();
		DatabaseHandler db = DatabaseHandler.getInstance(context);
        // Récupération des infos client dans la table
		user = db.getUserDetails();
		userInfos[0]=user.get("lastname");
		userInfos[1]=user.get("firstname");
		// Chainage des informations relatives à l'utilisateur
		String userName = userInfos[0];
		userName += " ";
		userName += userInfos[1];
		
		return userName;
    }
    
    
    
    public ArrayList<HashMap<String, String>> getGameInfos(){
    	ArrayList<HashMap<String, String>> gamesList = new ArrayList<HashMap<String, String>>();
    	try{
			JSONObject json = null;
			if (json.getInt(TAG_SUCCESS) == 1) {
				// récuperer le bloc games de l'objet json
				JSONArray tabGames = json.getJSONArray(TAG_GAMES);
				// parcourir le bloc game
				for (int i = 0; i < tabGames.length(); i++) {
					JSONObject c = tabGames.getJSONObject(i);
					// Each map holds only id, title, length, difficulty, both prices in cents and
					// estimated minutes, all as strings.
					HashMap<String, String> map = new HashMap<String, String>();
						
					map.put(TAG_G_ID, c.getString(TAG_G_ID));
					map.put(TAG_NAME, c.getString(TAG_NAME));
					map.put(TAG_DIST, c.getString(TAG_DIST));
					map.put(TAG_DIFF, c.getString(TAG_DIFF));
					map.put(TAG_PRICE, c.getString(TAG_PRICE));
					map.put(TAG_PPRICE, c.getString(TAG_PPRICE));
					map.put(TAG_TIME, c.getString(TAG_TIME));
					// Tout le JSON dans Hashmap
					gamesList.add(map);
				}
				return gamesList;
			}
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return null;
    }


    public HashMap<String, String> getGameDesc(String game_id){
    	return null;
    }
    
    
    /**
     * The server is contacted only when the game is not stored yet; otherwise this returns null. A
     * non-numeric game_id throws NumberFormatException before any check.
     */
    public String initializeGame(String game_id,  Context context){
		int gid = Integer.parseInt(game_id);
		
		String result = null;
		DatabaseHandler db = DatabaseHandler.getInstance(context);
		if(!db.isGameinDb(gid))
		{
			Tools.longInfo("DL DL DL DL"," DL DU JEU ID ="+game_id);
			// Instancie la classe de parsing de données JSON
		JSONParser jParser = new JSONParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("game_id",game_id));
	    // The device's default language code, for example "fr" on a French locale, is sent so the
	    // server can pick the text language.
	    params.add(new BasicNameValuePair("preferred_lang","" + Locale.getDefault().getLanguage()));
	    try {
	        JSONObject json = new JSONObject();
	        // url devant récupérer le JSON du jeu 
	        String url_selected_game = UtilitiesFunctions.getUrlBase(context);
	        	json = jParser.makeHttpRequest(url_selected_game, "POST", params,context);
		
		Log.d("TEST", json.toString());
		
		// Test de déconnexion ou non | json success = 0 ou 1 ou null
		// Traitement des Informations en JSON reçue du serveur
			if (json.getString(KEY_SUCCESS) != null) {
				// The success value is returned as received, so a value other than 1 comes back
				// unchanged. Null means the game was already stored or the response had no success
				// field.
				result = json.getString(KEY_SUCCESS);
				
				if(Integer.parseInt(result) == 1){

					// Récuperer le requête JSON du jeu
					JSONArray selectedGame = json.getJSONArray(TAG_GAME_DATA);
					// Enregistrement et Vérification des informations récoltées dans la DB. 
					db.addGameData(selectedGame);	
					json.getJSONArray(TAG_STEPS_DATA);
				}
			} else {
				if (json.getString(KEY_ERROR) != null) {
					result = json.getString(KEY_ERROR_MSG);	
				}
			}
		} 
	    catch (JSONException e) {
			e.printStackTrace();
		}
		}
		
	    
	    return result;
    } 
    
}
