/*
 * Untitled dialog showing an orange circular progress bar; callers show and dismiss it as a plain
 * Dialog.
 */
package com.calvedex.app.b;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calvedex.app.R;

public class LoadingDialog extends Dialog
{
	CircleProgressBar progressBar;

	public LoadingDialog(Context context) {
		super(context);
		
	    // Must come before setContentView, which Android requires for window features.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.circular_progress_dialog);
	    progressBar = findViewById(R.id.progressBar);
        progressBar.setColorSchemeResources(android.R.color.holo_orange_light);
	}
}
