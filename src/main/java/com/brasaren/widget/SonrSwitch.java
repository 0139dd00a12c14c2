/*
 * A three-label switch built from an inflated layout of on, off and optional extra text views,
 * with its state held in selection: 0 off, 1 option, 2 on. The constructor reads the label texts
 * and the two text colors from XML attributes and hides the option label when no option text is
 * given. setState, setSelection and onClick each end in updateView, which marks one label selected
 * in the enabled color and the others in the disabled color.
 */
package com.brasaren.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasaren.alarmdock.R;

public class SonrSwitch extends LinearLayout {
	/**
	 * Found by id after inflation, so the sonr_switch layout must contain onTxt, offTxt and
	 * optionTxt.
	 */
	private TextView vOn;
	private TextView vOff;
	private TextView vOption;
	private int selection;
	/**
	 * Resource colors, overridden by the enabledTxtColor and disabledTxtColor attributes.
	 */
	private int disabledTxtColor;
	private int enabledTxtColor;
	/**
	 * True only when optionText is non-empty; it decides whether onClick passes through state 1.
	 */
	private boolean optionEnabled;

    //
	// Construction
	//

	public SonrSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates into this view, so the labels are children of the switch before findViewById
		// runs.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sonr_switch, this);
		
	      
        // Get attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SonrSwitch);
        
        String onText = "On";
        String offText = "Off";
        String optionText = "";
        disabledTxtColor = getResources().getColor(R.color.sonrswitch_disabled_txt_color);
        enabledTxtColor = getResources().getColor(R.color.sonrswitch_enabled_txt_color);
        
        final int count = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);
            
            switch (attr) {
                case R.styleable.SonrSwitch_onText:
                	onText = a.getString(attr);
                    break;
                case R.styleable.SonrSwitch_offText:
                	offText = a.getString(attr);
                    break;
                case R.styleable.SonrSwitch_optionText:
                	optionText = a.getString(attr);
                    break;
                case R.styleable.SonrSwitch_enabledTxtColor:
                	enabledTxtColor = a.getColor(attr, enabledTxtColor);
                    break;
                case R.styleable.SonrSwitch_disabledTxtColor:
                	disabledTxtColor = a.getColor(attr, disabledTxtColor);
                    break;
            }
        }
        
        a.recycle();
        
		vOn = (TextView) this.findViewById(R.id.onTxt);
		vOn.setText(onText);
		vOff = (TextView) this.findViewById(R.id.offTxt);
		vOff.setText(offText);
		
		// Without an optionText attribute the default "" keeps the option label GONE, so it takes
		// no space.
		optionEnabled = optionText.length() > 0;
		vOption = (TextView) this.findViewById(R.id.optionTxt);
		if (optionEnabled) {
			vOption.setVisibility(View.VISIBLE);
			vOption.setText(optionText);
		}
		else {
			vOption.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both option (1) and on (2) count as on.
	 */
	public boolean isOn() {
		return selection != 0;
	}
	/**
	 * Maps true to 2, not 1, so setState never selects the option label.
	 */
	public void setState(boolean on) {
		selection = on ? 2 : 0;
		updateView();
	}
	/**
	 * Not range checked: a value outside 0-2 leaves the labels unchanged in updateView, and isOn
	 * reports any non-zero value as on.
	 */
	public void setSelection(int select) {
		selection = select;
		updateView();
	}
	public int getSelection() {
		return selection;
	}
	/**
	 * With an option the cycle goes off 0, then on 2, then option 1, then back to off 0; without
	 * one it toggles between 0 and 2, and any other value goes to 0.
	 */
	public void onClick() {
		if (optionEnabled) {
			switch (selection) {
				case 0 : selection = 2; break;
				case 1 : selection = 0; break;
				case 2 : selection = 1; break;				
			}
		}
		else {
			if (selection == 0) {
				selection = 2;
			}
			else {
				selection = 0;
			}
		}
		updateView();
	}
	/**
	 * For 0, 1 or 2, exactly one label is selected and shown in the enabled color; other values
	 * change nothing.
	 */
	private void updateView() {
		switch (selection) {
		case 0 :
			vOn.setSelected(false);
			vOn.setTextColor(disabledTxtColor);
			vOff.setSelected(true);
			vOff.setTextColor(enabledTxtColor);
			vOption.setSelected(false);
			vOption.setTextColor(disabledTxtColor);
			break;
		case 1 :
			vOn.setSelected(false);
			vOn.setTextColor(disabledTxtColor);
			vOff.setSelected(false);
			vOff.setTextColor(disabledTxtColor);
			vOption.setSelected(true);
			vOption.setTextColor(enabledTxtColor);
			break;
		case 2 :
			vOn.setSelected(true);
			vOn.setTextColor(enabledTxtColor);
			vOff.setSelected(false);
			vOff.setTextColor(disabledTxtColor);
			vOption.setSelected(false);
			vOption.setTextColor(disabledTxtColor);
			break;
		}
	}
}
