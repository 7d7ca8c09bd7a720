/*
 * A progress dialog that works as a scan timeout. Three seconds after it is built, it closes
 * itself, shows a no-valid-data toast and stops its timer, unless it is stopped earlier.
 */
package com.renvovia.plugins.scanner.yuwin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class WaittingDialog extends ProgressDialog
{
	Timer	waitTimer	= null;
	Context	parentContext	=	null;
	public WaittingDialog(Context context)
	{
		super(context);
		waitTimer = new Timer();
		
		parentContext = context;
		
		// The Timer task runs on a background thread, so it posts here; this handler runs on the
		// thread that built the dialog and can cancel the dialog and show the toast.
		Handler	waitHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {

            	WaittingDialog.this.cancel();
				Toast.makeText(parentContext, "未扫描到有效数据!", Toast.LENGTH_SHORT).show();
            	waitTimer.cancel();
            	
            	super.handleMessage(msg);
            }
            
        };
		// Cancelling the timer on the first run means it fires only once, after 3000 ms; the
		// 100000 ms period is never reached.
		waitTimer.schedule(new TimerTask(){

			@Override
			public void run()
			{
				waitHandler.sendEmptyMessage(0);
			}
			
		}, 3000, 100000);
	}
	
	@Override
	protected void onStop()
	{
		// A dialog closed early, for example by a scan result, must not show the timeout toast
		// later.
		waitTimer.cancel();
		super.onStop();
	}
}
