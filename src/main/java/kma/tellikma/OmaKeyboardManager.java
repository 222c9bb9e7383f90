/*
 * Shows an app-drawn keyboard in place of the system one for registered EditText fields.
 * lisaLahter links each field to the ViewGroup the keyboard should be attached to. A touch or
 * focus gain calls näitaKlavitatuuri, which hides the system keyboard, moves the single
 * OmaKeyboardView into that group and scrolls the field into view; losing focus detaches it again.
 * Key presses reach onKey, which closes the keyboard, moves focus down, or turns the code into a
 * KeyEvent dispatched through the activity. In the quick-entry variant the view stays in one
 * layout and is only shown or hidden.
 */
package kma.tellikma;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableRow;

import java.util.ArrayList;

import kma.tellikma.controls.OmaKeyboardView;

public class OmaKeyboardManager implements KeyboardView.OnKeyboardActionListener
{
	public static final int KEYBOARD_VIEW = 8888;
	
	/**
	 * Set lazily by koostaKeyboard from the first field or layout it receives; until then it is
	 * null, and onKey skips key dispatch.
	 */
	Activity activity;
	OmaKeyboardView omaKeyboardView;
	Keyboard keyboard;
	OmaKeyboardListener listener;
	
	/**
	 * The field the keyboard was last shown for; scroll() and the Enter key both work from it.
	 */
	public View aktiivneLahter = null;

	boolean kiirSisestuseVariant = false;
	/**
	 * Field and container pairs added by lisaLahter and searched by identity in näitaKlavitatuuri;
	 * registering a field twice adds a second pair, and the first match wins.
	 */
	ArrayList<Pair<EditText, ViewGroup>> targets = new ArrayList<Pair<EditText, ViewGroup> >();
	
	public OmaKeyboardManager(Context context)
	{
		omaKeyboardView = new OmaKeyboardView(context, null);
		omaKeyboardView.setOnKeyboardActionListener(this);
		omaKeyboardView.setId(KEYBOARD_VIEW);
		omaKeyboardView.setVisibility(View.VISIBLE);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		omaKeyboardView.setLayoutParams(layoutParams);
	}
	
 	public void setListener(OmaKeyboardListener listener)
	{
		this.listener = listener;
	}

	/**
 	* Kuvab klaviatuuri
 	* @param lahter - fookuses asuv tekstilahter
 	*/
	public void näitaKlavitatuuri(View lahter)
	{
		koostaKeyboard(lahter);

		// peidame süsteemi klaviatuuri
		( (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE) ).hideSoftInputFromWindow( lahter.getApplicationWindowToken(), 0);

		// Stays null when the view was never registered through lisaLahter.
		ViewGroup view = null;
		for (Pair<EditText, ViewGroup> edittextEtViewgroup : targets)
		{
			if ( edittextEtViewgroup.first == lahter )
			{
				view = edittextEtViewgroup.second;
				break;
			}

		}
		
		// kui klaviatuur on juba selle lahtri juures, siis ei tee midagi
		if ( omaKeyboardView.getParent() == view )
			return;
		// The one keyboard view can have only one parent, so it is detached from the previous
		// container before being added to the new one.
		peidaKlavitatuur();
		
		if ( view != null )
			view.addView(omaKeyboardView);
		
		aktiivneLahter = lahter;

		// Posted so the scroll runs after layout, when the keyboard's height and the field's
		// position are known.
		omaKeyboardView.post( () -> scroll() );
	}

	private void koostaKeyboard(View focuseView)
	{
		// The keyboard is built only once and then reused, so the activity comes from whichever
		// view arrives first.
		if ( keyboard == null )
		{
			activity = Util.getActivity(focuseView);
			keyboard = new Keyboard(activity, R.layout.keyboard);
			omaKeyboardView.setKeyboard(keyboard);
		}
	}

	// kerib aktiivse lahtri klaviatuuri kohale nähtavaks
	private void scroll()
	{
		// Adds up getTop of the field and of each ancestor below the nearest ScrollView to get the
		// field's top inside the scroll content; tops 40, 300 and 560 give 900. With a ScrollView
		// 1200 high, a keyboard 400 high and a field 60 high, 1200 - 400 - 60 - 5 = 735 pixels
		// remain above the keyboard, so y = 900 - 735 = 165.
		int top = aktiivneLahter.getTop();
		ViewParent vp = aktiivneLahter.getParent();
		while(vp != null && !(vp instanceof ScrollView))
		{
			try
			{
				top += ( (View) vp).getTop();
			}
			catch (Exception ex)
			{
				Util.log(ex.getMessage());
			}
			vp = vp.getParent();
		}

		if ( vp != null && vp instanceof  ScrollView )
		{
			ScrollView sv = (ScrollView) vp;
			int y = top - (sv.getHeight() - omaKeyboardView.getHeight() - aktiivneLahter.getHeight() - 5);
			// Only scrolls down; a field that is already high enough keeps the current scroll
			// position.
			if ( y > sv.getScrollY() )
				sv.scrollTo(0, y);
		}
	}
	
	public void peidaKlavitatuur()
	{
		ViewGroup vg = (ViewGroup) omaKeyboardView.getParent();
		if ( vg != null )
			vg.removeView(omaKeyboardView);
	}

	/**
	 * Lisab lahtrile vajalikud event handlerid.
	 */
	public void lisaLahter(final EditText edittext, final ViewGroup viewGroup)
	{
		edittext.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The field first handles the touch itself, for example to place the cursor, and
				// returning true then consumes the event. The focus request fires focusChange,
				// which finds the keyboard already in place and returns early.
				v.onTouchEvent(event);
				näitaKlavitatuuri(v);
				v.requestFocus();
				return true;
			}
		});

		edittext.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				focusChange(view, hasFocus);
			}
		});
		
		targets.add(new Pair<>(edittext, viewGroup));
	}
	
	public void focusChange(View v, boolean hasFocus)
	{
		if ( hasFocus && v.isEnabled() )
			näitaKlavitatuuri(v);
		else
			peidaKlavitatuur();
	}
	
	/**
	 * Codes 4 and 66 are the Android key codes for Back and Enter; every other code is forwarded
	 * as a key event.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes)
	{
		// Tagasi
		if (primaryCode == 4)
		{
			if ( kiirSisestuseVariant )
				peidaKiirsisestusKlavitatuur();
			else
				peidaKlavitatuur();
		}
		// Enter
		else if (primaryCode == 66 )
		{
			// nihutada fookust alla poole
			if (aktiivneLahter != null)
			{
				// Moves focus to the next focusable view below, which fires its focus listener and
				// shows the keyboard there if it is registered.
				View aVeab = aktiivneLahter.focusSearch(View.FOCUS_DOWN);
				if ( aVeab != null )
					aVeab.requestFocus();
			}

			if ( listener != null )
				listener.järgmine();
		}
		else
		{
			// Only an ACTION_DOWN event is built, with primaryCode as the key code. The activity
			// routes it to the focused view.
			long eventTime = System.currentTimeMillis();
			KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0,
				0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
			if ( activity != null )
				activity.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onPress(int primaryCode)
	{
	}

	@Override
	public void onRelease(int primaryCode)
	{
	}

	@Override
	public void onText(CharSequence text)
	{
	}

	@Override
	public void swipeLeft()
	{
	}

	@Override
	public void swipeRight()
	{
	}

	@Override
	public void swipeUp()
	{
	}

	@Override
	public void swipeDown()
	{
	}

	// Kiiresisetuse klavitatuur lisame oma layouti (ja see seal püsib)
	public void lisaKiirsisestusKlaviatuur(ViewGroup sisestusHaldur)
	{
		// This flag makes Back hide the view with GONE instead of detaching it, so it stays in
		// this layout.
		kiirSisestuseVariant = true;
		koostaKeyboard(sisestusHaldur);
		sisestusHaldur.addView(omaKeyboardView);
	}

	public void näitaKiirsisestusKlavitatuuri()
	{
		omaKeyboardView.setVisibility(View.VISIBLE);
	}

	public void peidaKiirsisestusKlavitatuur()
	{
		omaKeyboardView.setVisibility(View.GONE);
	}

	public interface OmaKeyboardListener
	{
		void järgmine();
	}
}
