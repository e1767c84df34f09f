/*
 * A title bar that inflates a layout holding a back button and a title text, then lets callers
 * style it from strings or from a JSON "header" object. The constructor binds the child views and
 * installs a click handler that forwards back-button taps to a listener registered later through
 * setBackBtnClick. getJsonParams reads the header and applies it through the same public setters,
 * which skip bad color strings instead of throwing.
 */
package com.garverio.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fx.cainiao.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LTitleView extends RelativeLayout {

	private RelativeLayout layout;
	
	private Button btnBack;
	
	/**
	 * The click handler reads this field at tap time, so the listener can be set any time after
	 * construction; while it is null, taps do nothing.
	 */
	private OnbackBtnClickListener onbackBtnClickListener;
	
	private TextView tv_title;
	
	public LTitleView(Context context) {
		this(context, null);
		
	}
	
	public void setBackBtnClick(OnbackBtnClickListener onbackBtnClick) {
		onbackBtnClickListener = onbackBtnClick;
	}

	/**
	 * Both constructors come here, to inflate the layout and bind the child views that every setter
	 * below relies on.
	 */
	public LTitleView(Context context, AttributeSet attr) {
		super(context, attr);
		
		LayoutInflater.from(context).inflate(R.layout.layout_title, this);
		
		layout = findViewById(R.id.layout_title);
		// The default bar color, which setBackgroundColor(String) restores when given null or
		// empty input.
		layout.setBackgroundColor(Color.parseColor("#0e90d2"));
		
		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onbackBtnClickListener != null) {
					onbackBtnClickListener.onThisClick();
				}
			}
		});
		
		tv_title = findViewById(R.id.tv_title);

	}
	
	public void getJsonParams (JSONObject p) {
		JSONObject titleObj;
		try {
			// getJSONObject and getString throw JSONException on a missing key, so a header
			// without font_color changes nothing, while one missing only title still gets its
			// colors and back button but keeps the old title.
			titleObj = p.getJSONObject("header");
			if (titleObj != null && titleObj.length() > 0) {
				String backColor = titleObj.getString("background_color");
				String fontColor = titleObj.getString("font_color");
				
				// Any non-empty header makes the back button visible.
				showBackwardView(1, true);
				// The setters keep the current color for an unparseable string.
				setBackgroundColor(backColor);
				setTitleColor(fontColor);
				setTitle(titleObj.getString("title"));
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setTitle (String title) {
		// Null or empty input keeps the previous text.
		if (!TextUtils.isEmpty(title)) {
			tv_title.setText(title);
		}
	}
	
	public void setTitleColor (String colorTitle) {
		// Unlike setBackgroundColor(String), empty input keeps the current color rather than
		// restoring a default.
		if (colorTitle == null || colorTitle.isEmpty()) {
			return;
		} else {
			try {
				tv_title.setTextColor(Color.parseColor(colorTitle));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This String overload colors the inner layout, while the inherited int version colors this
	 * outer view.
	 */
	public void setBackgroundColor (String colorBgd) {
		if (colorBgd == null || colorBgd.isEmpty()) {
			layout.setBackgroundColor(Color.parseColor("#0e90d2"));
		} else {
			try {
				layout.setBackgroundColor(Color.parseColor(colorBgd));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setBackIcon (String iconPlace) {
		if (iconPlace == null || iconPlace == "") {
			return;
		} else {
			// Any value other than these three names leaves the icon unchanged.
			if (iconPlace.equals("white")) {
				Drawable iconWb = getResources().getDrawable(R.drawable.ic_back);
				iconWb.setBounds(0, 0, 48, 48);
				//第一 0 是距左右边距离，第二0是距上下边距离，第三个，第四代表宽高度
				btnBack.setCompoundDrawables(iconWb, null, null, null);
			} else if (iconPlace.equals("black")) {
				Drawable iconWb = getResources().getDrawable(R.drawable.back_black);
				iconWb.setBounds(0, 0, 68, 68);
				// setCompoundDrawables draws with the bounds already set on the drawable, so each
				// branch sets them (in pixels) first.
				btnBack.setCompoundDrawables(iconWb, null, null, null);
			} else if (iconPlace.equals("gray")) {
				Drawable iconWb = getResources().getDrawable(R.drawable.back_gray);
				iconWb.setBounds(0, 0, 45, 70);
				btnBack.setCompoundDrawables(iconWb, null, null, null);
			}
		}
	}
	
	protected void showBackwardView (int label, boolean enable) {
		if (btnBack != null) {
			if (enable) {
				btnBack.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the button's space, so the title's position
				// does not shift.
				btnBack.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public interface OnbackBtnClickListener {
		void onThisClick();
	}
}
