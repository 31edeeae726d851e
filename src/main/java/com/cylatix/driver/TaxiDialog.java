/*
 * Builds a modal AlertDialog from the server's current message and reports the user's answer. The
 * constructor copies context.data through toString and fromString into its own ServerData, so the
 * answer is built on that copy; it sets the icon, optionally inflates the PIN layout, and adds
 * either a list or a message plus the buttons named by the bit mask. Each handler stores the
 * pressed button or chosen list id in the copy, sends it with context.send(data) and unlocks the
 * orientation that show() locked. When autoClose is positive, show() also starts a countdown that
 * dismisses a still-open dialog and reports AUTOCLOSE.
 */
package com.cylatix.driver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;

class TaxiDialog {
	final String LOG = "TaxiDialog";
	
	
	TaxiActivity context;
	final AlertDialog dialog;
    private ServerData data;
    
    /**
     * Parallel arrays: listId[which] is the id sent for the item the user picked at that position.
     */
    private int listId[];
    private String listItem[];
    public CountDownTimer cdt;
    
    public TaxiDialog(TaxiActivity _context) {
    	context = _context;
    	data = new ServerData(_context.getApplicationContext());
    	
    	try {
			// If context.data.toString() returned "", parsing fails before any field is set,
			// buttons stays 0 and the check below throws.
			data.fromString(context.data.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	Log.d(LOG,"TaxiDialog data: " + data.toString());
    	
        // Callers must construct this only for messages with at least one button bit set.
        if(data.buttons == 0)
            throw new IllegalArgumentException("Argument buttons have to be over zero...");
        AlertDialog.Builder ad = new AlertDialog.Builder(context);

        ad.setTitle(data.header);
        
        switch(data.icon)
        {
        	case ServerData.ICON_INFO:
        		ad.setIcon(R.drawable.ic_info);   
        	break;
        	case ServerData.ICON_ALERT:
        		ad.setIcon(R.drawable.ic_alert);
    		break;
        	case ServerData.ICON_KEY:
        		ad.setIcon(R.drawable.ic_key);
    		break;
        }
        
        switch(data.typeLayout)
        {
        	case ServerData.LAYOUT_PIN:
        		// The PIN answer is sent as ACTION_REGISTERED; the watchers below write straight
        		// into the service's ServerData, not into this copy, so getDeviceId and makeURL on
        		// the service pick up the typed values.
        		data.setType(TaxiService.ACTION_REGISTERED);
	            final View view = _context.getLayoutInflater().inflate(R.layout.pin, null);
	            final EditText call = (EditText)view.findViewById(R.id.call);
	            
	            call.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						context.service.data.call = s.toString();
						
					}
				});
	            
	            
	            final EditText service = (EditText)view.findViewById(R.id.service);
	            service.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						context.service.data.name_service = s.toString();
						
					}
				});
	            
	            
	            final EditText pass = (EditText)view.findViewById(R.id.pass);
	            pass.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						context.service.data.pass = s.toString();
						
					}
				});
	            ad.setView(view);
        	break;
        }
        
        // e.g. "3=>Yes|7=><b>No</b>" gives listId {3,7} and listItem {"Yes","No"} after
        // Html.fromHtml strips the tags; an entry without "=>" throws
        // ArrayIndexOutOfBoundsException and a non-numeric id NumberFormatException.
        if((data.buttons & ServerData.BTN_LIST) > 0) {
        	// формат списка: "id=>текст|id=>текст|..."
        	String tmp[] = data.text.split("[|]");
            listId = new int[tmp.length];
            listItem = new String[tmp.length];
            for(int i=0;i<tmp.length;i++) {
            	listId[i] = Integer.parseInt(tmp[i].split("=>")[0]);
            	listItem[i] = Html.fromHtml(tmp[i].split("=>")[1]).toString();
            }
            ad.setItems(listItem, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A list choice is reported as BTN_LIST alone, with the item's id as the
					// result.
					data.setButtons(ServerData.BTN_LIST).setResoult(String.valueOf(listId[which]));	
					context.send(data);
					context.unlockOrientation();
				}
			});
        } else {
        	ad.setMessage(Html.fromHtml(data.text));
    	}
        if((data.buttons & ServerData.BTN_YES) > 0) {
            ad.setPositiveButton(data.btnYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Only the Yes button clears the service's waitEnterAuthData flag.
					context.service.waitEnterAuthData = false;
					data.setButtons(ServerData.BTN_YES);
					context.send(data);
					context.unlockOrientation();
				}
			});
        }
        if((data.buttons & ServerData.BTN_NO) > 0)
            ad.setNegativeButton(data.btnNo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					data.setButtons(ServerData.BTN_NO);
					context.send(data);
					context.unlockOrientation();
				}
			});
        if((data.buttons & ServerData.BTN_CANCEL) > 0)
            ad.setNeutralButton(data.btnCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					data.setButtons(ServerData.BTN_CANCEL);
					context.send(data);
					context.unlockOrientation();
				}
			});
        // Not cancelable, so the back key cannot close the dialog without one of the answers
        // above.
        ad.setCancelable(false);
        dialog = ad.create();
    }
    
    public void show()
    {
    	// Orientation stays locked until a handler or the countdown unlocks it.
    	context.lockOrientation();
        dialog.show();
        
        // Ticks every second but acts only in onFinish, e.g. autoClose 30 gives a 30000 ms
        // countdown.
        if(data.autoClose>0)
        	cdt = new CountDownTimer(data.autoClose*1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

			@Override
			public void onFinish() {
				// A button or list click already dismissed the dialog, so this check keeps
				// AUTOCLOSE from being sent after a real answer.
				if(dialog.isShowing()) {
					try{
						dialog.dismiss();
					}catch(Exception e) {
					}
					data.setButtons(ServerData.AUTOCLOSE);
					context.send(data);
					context.unlockOrientation();
				}
			}
         }.start();   	
        
    }
}
