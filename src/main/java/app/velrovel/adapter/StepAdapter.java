/*
 * Lists steps with only the first one open. Position 0 shows the step's description as its title
 * and its direction below, and every later position shows the row_locked layout with no step data.
 * convertView is ignored and a row is inflated anew on each call, so a reused row never carries
 * the other layout.
 */
package app.velrovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.velrovel.R;
import app.velrovel.bo.Step;

import java.util.List;

public class StepAdapter extends ArrayAdapter<Step>{
    Context context; 
    LayoutInflater myLayoutInflater;
     
    public StepAdapter(Context context, int resource, List<Step> objects) 
    { 
        super(context, resource, objects); 
        this.context = context; 
        this.myLayoutInflater = LayoutInflater.from(context); 
    } 
     
    @Override   
    public View getView(int position, View convertView, ViewGroup parent) 
    { 	
    		View row;
        if (position >= 1) {
        		row = myLayoutInflater.inflate(R.layout.row_locked, parent, false);
        }
        else { 
            row = myLayoutInflater.inflate(R.layout.row_step, parent, false); 
        	
            Step item = getItem(position); 
     
        
            TextView tvTitle = (TextView) row.findViewById(R.id.title); 
            tvTitle.setText(item.description); 
     
            TextView tvDesc = (TextView) row.findViewById(R.id.desc); 
            tvDesc.setText(item.direction); 
        }
        return row; 
    } 

}
