/*
 * Serializable data holder for one game step: its coordinates, caption texts, answer and
 * multiple-choice fields, timed challenge messages, and lists of media and optional entries. The
 * constructor sets only description, direction, coordinates and an empty type, and callers assign
 * every other public field directly.
 */
package app.velrovel.bo;

import java.io.Serializable;
import java.util.ArrayList;

public class Step implements Serializable {
	public int     	id, rank, rank_previous, rank_next, err_margin, answer_type;
    public String   description,    // i.e cache's name/desc
                    direction,  		// i.e step's name/desc
                    type, exact_answer, error_text, success_text, skip_text, mcq_text, mcq_choice1, mcq_answer, mcq_choice2, mcq_choice3,
                    challenge_nbr, challenge_sec, challenge_start_msg, challenge_success_msg, challenge_failure_msg, challenge_error_msg,
                    direction_key, quizz_only, answer_value, answer_value2, answer_value3, answer_value4, question_text, game_id;
	public float   	gps_lat, gps_long;
	public ArrayList<StepMedia> medias;
	public ArrayList<StepOptional> optionals;

	public Step(final String description, final String direction,  float lat, float lng){
        // A non-null type lets Tools.getStepDescription call contentEquals on it without a
        // NullPointerException.
        this.type = "";
        this.description = description;
		this.direction = direction; 
		this.gps_lat = lat; this.gps_long = lng;
	}
}
