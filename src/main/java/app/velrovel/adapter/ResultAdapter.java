/*
 * Shows one result row per step. getView pairs the list of TableResult entries at a position with
 * the Step at the same index in steps, then setPreviousOutput fills the row. For each entry, the
 * trials value picks which section of row_result to show: the start point, a welcome or direction
 * text, the first or second answer, a multiple-choice answer, or a direction after the question.
 * An answer counts as right when KEY_RESULT is above zero, and the step's success_text and
 * error_text, when set, replace the default verdict texts. steps must hold at least as many
 * entries as the adapter has items.
 */
package app.velrovel.adapter;

import android.content.Context;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.velrovel.R;
import app.velrovel.bo.Step;
import app.velrovel.sqlite.TableResult;

import java.util.ArrayList;

public class ResultAdapter extends ArrayAdapter<ArrayList<TableResult>> {
	Context context;
	LayoutInflater myLayoutInflater;
	ArrayList<Step> steps;
    ArrayList<TableResult> aTr;

	public ResultAdapter(Context context, int resource, ArrayList<ArrayList<TableResult>> arrayTr, ArrayList<Step> steps) {
		super(context, resource, arrayTr);
		this.context = context;
		this.steps = steps;
		this.myLayoutInflater = LayoutInflater.from(context);
        
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = myLayoutInflater.inflate(R.layout.row_result, parent, false);
		}
		// The field only holds the item of the most recently drawn row.
		aTr = getItem(position);
		

		Log.e("", "pos = "+position);
		setPreviousOutput(aTr, steps.get(position), row, position);
		return row;
	}

	public void setPreviousOutput(ArrayList<TableResult> aTr, Step current, View row, int item) {
		ArrayList<TableResult> listResult = aTr;
		boolean quizzOnly = false;
		// quizz_only is a string: only the exact value "true" turns it on, and null leaves it off.
		// When it is on, a right answer does not reveal the direction.
		if (current.quizz_only != null)
			quizzOnly = current.quizz_only.equals("true");
		
		String resOk = "Bonne r\u00e9ponse";
		if (current.success_text != null)
			resOk = current.success_text;

		String resFail = "Mauvaise r\u00e9ponse";
		if (current.error_text != null)
			resFail = current.error_text;

		Log.e("", "arraylist table result size = "+listResult.size());
		String output = "";
		String txtNumStep = "";
		// The first entry supplies the start time, so each item list must hold at least one entry.
		String timeStart =  listResult.get(0).getKEY_DATETIME();
		Log.e("", "TIME START SANS MODIF ="+timeStart);
		// The counter divides by the last step index, e.g. with 5 steps, position 2 shows "2/4".
		int size = steps.size() -1;
		// All answer sections are hidden once; each entry then shows its own.
		row.findViewById(R.id.res_layout_ans1).setVisibility(View.GONE);
		row.findViewById(R.id.res_layout_ans2).setVisibility(View.GONE);
		row.findViewById(R.id.res_layout_mcq).setVisibility(View.GONE);
		row.findViewById(R.id.res_dir_after_q).setVisibility(View.GONE);
		for (int i = 0; i < listResult.size(); i++) {
			int trials = listResult.get(i).getKEY_TRIALS();
			
			boolean ans;
			if (listResult.get(i).KEY_RESULT > 0)
				ans = true;
			else
				ans = false;
			
			String isTrue;
			if (ans)
				isTrue = resOk;
			else 
				isTrue = resFail;
		
			TextView ot1 = (TextView) row.findViewById(R.id.res_ans1);
			TextView ot2 = (TextView) row.findViewById(R.id.res_ans2);
			TextView time = (TextView) row.findViewById(R.id.res_time_start_end);

			TextView numStep = (TextView) row.findViewById(R.id.res_num_step);
			txtNumStep = item + "/" + size;
            time.setText("D\u00e9but ="+timeStart);
			// Cases -1 and 0 only set the step text to the direction; case 0 titles the row as a
			// welcome when the step's rank is 1.
			switch (trials) {
			case -1:
				numStep.setText(txtNumStep + " Point de d\u00e9part");
				((TextView) row.findViewById(R.id.res_step_text)).setText(current.direction);
				break;
			case 0:
				if (current.rank == 1)
					numStep.setText(txtNumStep+" Bienvenue");
				else
					numStep.setText(txtNumStep+" Direction");
				((TextView) row.findViewById(R.id.res_step_text)).setText(current.direction);
				break;
			// The first answer box is tinted with ans_true or ans_false; a right answer also
			// reveals the direction below unless the step is quiz only.
			case 1:
				row.findViewById(R.id.res_layout_ans1).setVisibility(View.VISIBLE);
				numStep.setText(txtNumStep+" Enigme");
				output = "Votre r\u00e9ponse : "+ listResult.get(i).KEY_ANSWER + "\n" + isTrue;
				((TextView) row.findViewById(R.id.res_step_text)).setText(current.question_text);
				
				ot1.setVisibility(View.VISIBLE);
				ot1.setText(output);
				if (ans) {
                    ot1.setBackgroundColor(context.getResources().getColor(R.color.ans_true));
                    if (!quizzOnly) {
                        output = current.direction;
                        row.findViewById(R.id.res_dir_after_q).setVisibility(View.VISIBLE);
                        ((TextView) row.findViewById(R.id.res_dir_after_q)).setText(output);
                    }
                }
				else 
					ot1.setBackgroundColor(context.getResources().getColor(R.color.ans_false));
					
				break;
			// Works like case 1 but fills the second answer box and leaves the step text
			// unchanged, so a question written by an earlier entry stays.
			case 2:
				output = "Votre r\u00e9ponse : "+ listResult.get(i).KEY_ANSWER + "\n" + isTrue;
				row.findViewById(R.id.res_layout_ans2).setVisibility(View.VISIBLE);
				ot2.setText(output);
				if (ans) {
                    ot2.setBackgroundColor(context.getResources().getColor(R.color.ans_true));
                    if (!quizzOnly) {
                        output = current.direction;
                        row.findViewById(R.id.res_dir_after_q).setVisibility(View.VISIBLE);
                        ((TextView) row.findViewById(R.id.res_dir_after_q)).setText(output);
                    }
                }
				else 
					ot2.setBackgroundColor(context.getResources().getColor(R.color.ans_false));
					
				break;
			// The multiple-choice text is prefixed with mcq_text, and the whole section is tinted
			// rather than just the text.
			case 3:
				row.findViewById(R.id.res_layout_mcq).setVisibility(View.VISIBLE);
				output = "Votre r\u00e9ponse : "+ listResult.get(i).KEY_ANSWER + "\n" + isTrue;
				((TextView) row.findViewById(R.id.res_mcq)).setText(current.mcq_text+" " + output);
				if (ans)
					row.findViewById(R.id.res_layout_mcq).setBackgroundColor(context.getResources().getColor(R.color.ans_true));
				else 
					row.findViewById(R.id.res_layout_mcq).setBackgroundColor(context.getResources().getColor(R.color.ans_false));
				break;
			case 4:
				output = current.direction;
				row.findViewById(R.id.res_dir_after_q).setVisibility(View.VISIBLE);
				((TextView) row.findViewById(R.id.res_dir_after_q)).setText(output);
				break;
			}
			// Links are added after each entry so URLs in whatever text that entry wrote become
			// clickable.
			Linkify.addLinks((TextView) row.findViewById(R.id.res_step_text), Linkify.WEB_URLS);
			Linkify.addLinks((TextView) row.findViewById(R.id.res_dir_after_q), Linkify.WEB_URLS);
		}
	}

}
