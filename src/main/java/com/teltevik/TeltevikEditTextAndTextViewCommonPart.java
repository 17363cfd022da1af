/*
 * Handles touch, back key, clipboard and text-setting logic for a Teltevik text view or edit text
 * that forwards those calls here and gets its superclass behaviour back through the
 * ITeltevikTextEditor callSuper methods. Text set or pasted into the view is decoded in place so
 * encoded icons show as spans, and copied or cut text is first encoded so the clipboard receives
 * the encoded form. For edit texts it owns one Teltevik text watcher, detaching it while it
 * rewrites the text itself and reattaching it afterwards, with mTextWatcherEnabled recording
 * whether it is attached. Touches landing on suggestion or icon-info spans are recorded by the
 * gesture listener and consumed; other touches go to the view.
 */
package com.teltevik;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import teltevik.android.support.v4.view.GestureDetectorCompat;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikBackendClient;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.JsonParser;
import com.teltevik.quick.action.QuickAction;

/*
 * Logic shared by the Teltevik edit text and text view.
 */
class TeltevikEditTextAndTextViewCommonPart implements ITeltevikTextContainer{
	
	/**
	 * Cast to ITeltevikTextEditor for every superclass call, so the view must implement that
	 * interface.
	 */
	private TextView mTextView;
	
	/**
	 * True only for a TeltevikEditText; it gates the analytics session, the creation of the
	 * watcher, and whether the watcher is ever added or removed.
	 */
	private boolean mIsEditText;
	
	/**
	 * The last quick action made by createAndSetNewQuickAction, kept so the next call can dismiss
	 * it if it is still showing.
	 */
	private QuickAction mQuickAction;
	
	private static final String TAG="TeltevikEditTextAndTextViewCommonPart";
	
	private GestureDetectorCompat mGestureDetector;
	
	private TeltevikGestureListener mGestureListener;
	
	/**
	 * Stays null for text views, because it is only created when mIsEditText is true.
	 */
	private ITeltevikTextWatcher mTextWatcher;
	
	/**
	 * Lets the add and remove methods be called repeatedly without attaching the watcher twice or
	 * removing it when it is absent.
	 */
	private boolean mTextWatcherEnabled=false;
	
	// When set, all Teltevik spans are removed from text set on the view.
	boolean mDoNotShowIcons=false;
	
	public TeltevikEditTextAndTextViewCommonPart(TextView textView){
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		
		mTextView = textView;
		
		mIsEditText = (mTextView instanceof TeltevikEditText);
		
		if(mIsEditText){
			AnalyticsReporter.reportNewSession();
		}
		
		// The view must implement ITeltevikGestureResponder, or this cast throws.
		mGestureListener = new TeltevikGestureListener((ITeltevikGestureResponder)mTextView);
		mGestureDetector = new GestureDetectorCompat(mTextView.getContext(),mGestureListener);
	
		if(mIsEditText){
			// The watcher is attached at once, so edits are tracked from construction onward.
			mTextWatcher = new TeltevikEditTextTextWatcher((TeltevikEditText)mTextView);
			addTheTeltevikTextWatcher();
		}
	}
	
	/**
	 * Cut and copy go through copyOrCut so the clipboard gets encoded text; paste runs the
	 * superclass paste first and then decodes the whole text so pasted icons appear; any other id
	 * passes straight through.
	 */
	boolean onTextContextMenuItem(int id){

        final int ID_CUT = android.R.id.cut;
        final int ID_COPY = android.R.id.copy;
        final int ID_PASTE = android.R.id.paste;

        // When the view is unfocused the whole text is the range and selStart and selEnd stay 0;
        // for example an unfocused view holding 10 characters gives min 0 and max 10.
        int min = 0;
        int max = mTextView.getText().length();
        
    	int selStart = 0;
    	int selEnd = 0;
        
        if (mTextView.isFocused()) {
            selStart = mTextView.getSelectionStart();
            selEnd = mTextView.getSelectionEnd();
            
            // A selection can run backwards, so min and max are normalised and floored at 0;
            // selStart 7 and selEnd 3 give min 3 and max 7.
            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }
        
        switch (id){
            case ID_CUT: {
                return copyOrCut(id,min,max,selStart,selEnd,false);
            }

            case ID_COPY: {
                return copyOrCut(id,min,max,selStart,selEnd,true);
            }

            case ID_PASTE: {
            	
               boolean result = ((ITeltevikTextEditor)mTextView).callSuperOnTextContextMenuItem(id);
            	
               // Decode the pasted text so that the icons are shown
               JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
               boolean useSmallIcons = false;
            	if(mTextView instanceof TeltevikTextView){
            		useSmallIcons = ((TeltevikTextView)mTextView).mUseSmallIcons;
            	}
            	
            	// A suggestion displayer takes precedence over an icon info displayer when the
            	// view is both.
            	if(mTextView instanceof ISuggestionDisplayer){
                   TeltevikIconConverter.decodeMessage(mTextView.getContext(), (Editable)mTextView.getText(), (ISuggestionDisplayer)mTextView, null, parser, false, TeltevikPrivateConfig.IconEncodingMethod.Invisible,useSmallIcons); 
            	}else if(mTextView instanceof IIconInfoDisplayer){
            		TeltevikIconConverter.decodeMessage(mTextView.getContext(), (Editable)mTextView.getText(), null, (IIconInfoDisplayer)mTextView, parser, false, TeltevikPrivateConfig.IconEncodingMethod.Invisible,useSmallIcons);
            	}else{
            		Log.e(true,TAG,"mTextView is not a suggestion diplayer and not icon info displayer");
            	}

                return result;
            }

            default:
            	return ((ITeltevikTextEditor)mTextView).callSuperOnTextContextMenuItem(id);
        }
	}

	/**
	 * The back key is handled before the input method sees it: the down press starts tracking and
	 * is consumed, and the up press closes every open Teltevik popup, returning whether any were
	 * open. Other keys go to the superclass.
	 */
	boolean dispatchKeyEventPreIme(KeyEvent event) {
		
		Log.d(TAG,"In dispatch key event pre ime. Key is: " + event.getAction());
	    if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
	       if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
	            mTextView.getKeyDispatcherState().startTracking(event, this);
	            return true;
	        } else if (event.getAction() == KeyEvent.ACTION_UP) {
	            mTextView.getKeyDispatcherState().handleUpEvent(event);
	            if(event.isTracking() && !event.isCanceled()){
	            	return onBack();
	            }else{
	            	return onBack();
	            }
	        }
	    }
	       
	    return ((ITeltevikTextEditor)mTextView).callSuperDispatchKeyEventPreIme(event);
	}
	
	boolean onTouchEvent(MotionEvent event){
		
		Log.d(TAG,"in on touch event: " + event.getAction());
		
		mGestureDetector.onTouchEvent(event);	
			
		// Is -1 when the touch lies clearly past the end of its line, which skips the span lookup.
		int pos = getPositionOfTouchEventInText(event);
		
		if(pos!=-1){
			
			TeltevikSuggestionSpan[] suggestions = ((Editable) mTextView.getText()).getSpans(pos, pos, TeltevikSuggestionSpan.class);
			TeltevikIconInfoSpan[] infos = ((Editable) mTextView.getText()).getSpans(pos, pos, TeltevikIconInfoSpan.class);
			// With no Teltevik span under the touch, recording stops and the event falls through
			// to the superclass for normal cursor and scroll handling.
			if(suggestions.length==0&&infos.length==0){
				
				// Stop recording
				mGestureListener.setRecordEvents(false);	
			}else{
				
				// If we are already recording then record this event (we don't want to skip some events of the movement in case our thread was not fast enough)
				if(mGestureListener.ismRecordEvents()){	  			
	    			mGestureListener.recordEvent(event);
	    		}
				
				// The down event is not necessarily the first event. First event may have been a move.
	    		if(event.getAction()==MotionEvent.ACTION_DOWN&&(!mGestureListener.ismRecordEvents())){
	    			
	                // At this point we have a touch on an Teltevik span.
	    			// Let's start recording the gesture. 
	    			mGestureListener.setRecordEvents(true);
	    			mGestureListener.recordEvent(event);
	    		}
				
	    		// We must return true because we don't want the moving of the user to cause a scroll in the text view. 
	    		if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
	    		   // Every touch on a span is consumed, whatever its action, so dragging over an
	    		   // icon never scrolls the text.
	    		   return true;
	    		}else{
	    		   return true;
	    		}
	    	}
	    }
		
	    return ((ITeltevikTextEditor)mTextView).callSuperOnTouchEvent(event);
	}
	
	/**
	 * Converts view coordinates into layout coordinates by removing the padding and adding the
	 * scroll, then finds the line and character offset; x 120 with left padding 20 and scrollX 0
	 * becomes 100.
	 */
	int getPositionOfTouchEventInText(MotionEvent event){
	   
	   Log.d(TAG,"event x: " + event.getX() + " y: " + event.getY());

       int x = (int) event.getX();
       int y = (int) event.getY();

       x -= mTextView.getTotalPaddingLeft();
       y -= mTextView.getTotalPaddingTop();

       x += mTextView.getScrollX();
       y += mTextView.getScrollY();

       Layout layout = mTextView.getLayout();
       int line = layout.getLineForVertical(y);
       int off = layout.getOffsetForHorizontal(line, x);

       // In right-to-left paragraphs the x position is mirrored
       int paragraphDirection = layout.getParagraphDirection(line);
       
       int maxLineRight = (int) layout.getLineWidth(line);
       
       // The offset has already been taken; mirroring x only affects the bound check below. Line
       // bounds 400 wide and x 100 give 300.
       if(paragraphDirection==Layout.DIR_RIGHT_TO_LEFT){
    	   Rect lineBounds=new Rect();
    	   layout.getLineBounds(line, lineBounds);
    	   x = lineBounds.width()-x;
    	   
    	   Log.d(TAG,"line bounds: " + lineBounds.toString());
    	   Log.d(TAG,"new X: " + x);
       }
       
       if(x > (maxLineRight + 25)){                                                      
           // return a bad pos that will definitely result in an empty span array.
           return -1;
       }

      return off;
   }

	@Override
	public Spannable getText(){
		return (Spannable)mTextView.getText();
	}
	
	/**
	 * Returns null until the view has a layout. With fromTop the y is the top of the line,
	 * baseline plus the negative ascent; otherwise it is the distance from the view's bottom to
	 * the baseline. Baseline 40, padding 10, no scroll and ascent -30 give 20 from the top, or 50
	 * from the bottom of a view 100 high.
	 */
	@Override
	public Point getPointOfPositionInText(int position,boolean fromTop){
   	 
	    int paddingLeft = mTextView.getTotalPaddingLeft();
	    int paddingTop = mTextView.getTotalPaddingTop();
	    
	    Layout layout = mTextView.getLayout();
	    if(layout==null){
	    	return null;
	    }
	    int line = layout.getLineForOffset(position);
	    int baseline = layout.getLineBaseline(line);
	    int ascent = layout.getLineAscent(line);
	    float x = layout.getPrimaryHorizontal(position);
	    x+=paddingLeft;
	    x-=mTextView.getScrollX();
	    
	    float y = baseline;
	    y+=paddingTop;
	    y-=mTextView.getScrollY();
	    
	    if(fromTop){
	    	y+=ascent;
	    }else{
	    	int viewHeight = mTextView.getHeight();
	    	y=viewHeight-y;
	    }
	    Point point = new Point(Math.round(x),Math.round(y));
	    
	    return point;
	}
	
	@Override
	public View getView(){
		return mTextView;
	}
	
	// Encodes the selected range before letting the super class copy or cut it
	private boolean copyOrCut(int id,
            				  int min,int max,
            				  int selStart,int selEnd,
            				  boolean copy){
		Log.v(TAG,"copy or cut. id: " + id + " min: " + min + " max: " + max + " selStart: " + selStart + " selEnd: " + selEnd + " copy: "+copy);
		
	    // Snapshot taken before any edit, so a copy can leave the view unchanged.
	    Editable unchanged = Editable.Factory.getInstance().newEditable(mTextView.getText());
	    removeTheTeltevikTextWatcher();
	    
	    Editable dirty = (Editable) mTextView.getText();
	    
	    TeltevikImageSpan[] imageSpans = dirty.getSpans(min, max, TeltevikImageSpan.class);

	    // Make sure we don't do the copy in the middle of a span
	    int s = 0;
	    int e = 0;
	    // Widens the range to whole image spans so no icon is split; a selection 5 to 8
	    // overlapping a span 3 to 6 becomes 3 to 8.
	    if((imageSpans)!=null&&imageSpans.length>0){
	       for(TeltevikImageSpan imageSpan:imageSpans){
	          s= dirty.getSpanStart(imageSpan);
	          e= dirty.getSpanEnd(imageSpan);
	          
	          if(e>max){
	             max = e;
	          }
	          
	          if(s<min){
	             min = s;
	          }
	       }  
	    }
	    
	    
	    // Word markers in the range are stripped before encoding; after a cut they stay removed.
	    TeltevikWordMarkerSpan[] lSpans = dirty.getSpans(min,max,TeltevikWordMarkerSpan.class);
	    
	    if(lSpans!=null&&lSpans.length>0){
	    	for(TeltevikWordMarkerSpan lSpan:lSpans){
	    		dirty.removeSpan(lSpan);	    
	    	}
	    }
	    
		String replacement = TeltevikIconConverter.encodeMessage((Spannable)dirty.subSequence(min, max),mTextView.getContext(),false,TeltevikPrivateConfig.IconEncodingMethod.Invisible);

		// The tail is saved, then everything from min is deleted and rebuilt as replacement plus
		// tail, which leaves the text before min untouched.
		CharSequence suffix = dirty.subSequence(max, dirty.length());

		dirty.delete(min,dirty.length());
		dirty.append(replacement);
		dirty.append(suffix);

		// Selects exactly the encoded text, so the superclass acts on the encoded form rather than
		// the spans.
		setSelection(min,min + replacement.length());

        // On cut the text stays changed, so the watcher goes back now
        if(!copy){
           // For a cut the watcher is reattached before the superclass runs, so it sees the
           // deletion the cut makes.
           addTheTeltevikTextWatcher();
        }

		// Call the super method with the new content.
		boolean result = ((ITeltevikTextEditor)mTextView).callSuperOnTextContextMenuItem(id);

		if(copy){
			mTextView.setText(unchanged);
			// Make sure we retain the original selection of the user
			setSelection(selStart,selEnd);

	        // Put the teltevikTextWatcher again
	        addTheTeltevikTextWatcher();
		}

		return result;
	}

	private boolean onBack(){
	    return Teltevik.closeAllOpenedPopups();
	}

    /**
     * Empty text returns early, skipping both the decode and the sync request. Otherwise the text
     * is decoded in place with the watcher detached, and when mDoNotShowIcons is set the spans
     * just added are stripped again.
     */
    void onSetText(Editable text) {
    	// Don't do anything if there's no text in the view
    	if(text.length() == 0) {
    		return;
    	}
    	
        removeTheTeltevikTextWatcher();
        
        JsonParser parser = TeltevikPhraseReplacementData.getDataParser(); 
        boolean useSmallIcons = false;
        
        if(mTextView instanceof TeltevikTextView) {
        	useSmallIcons = ((TeltevikTextView) mTextView).mUseSmallIcons;
        }
        
        if(mTextView instanceof ISuggestionDisplayer) {
            TeltevikIconConverter.decodeMessage(mTextView.getContext(),  text, (ISuggestionDisplayer)mTextView, null, parser, false, null,useSmallIcons);
        } else if(mTextView instanceof IIconInfoDisplayer) {
        	TeltevikIconConverter.decodeMessage(mTextView.getContext(),  text, null, (IIconInfoDisplayer)mTextView, parser, false, null,useSmallIcons);
        } else {
        	Log.e(true, TAG, "mTextView is not a suggestion diplayer and not icon info displayer");
        }
        
        if(mDoNotShowIcons){
        	TeltevikIconConverter.removeAllTeltevikSpans(text);
        }
        
        addTheTeltevikTextWatcher();

        TeltevikBackendClient.requestSyncWithServerIfNecessary();
    }
    
    /**
     * Only the upper bound is clamped to the text length; the lower bound is passed through
     * unchanged.
     */
    public void setSelection(int start, int stop) {
        if(stop > mTextView.getText().length()) {
            stop = mTextView.getText().length();
        }
        ((ITeltevikTextEditor)mTextView).callSuperSetSelection(start, stop);
    }
    
    public void setSelection(int index) {
        if(index > mTextView.getText().length()) {
            index = mTextView.getText().length();
        }
        ((ITeltevikTextEditor)mTextView).callSuperSetSelection(index);
    }
    
    public void selectAll() {
        ((ITeltevikTextEditor)mTextView).callSuperSelectAll();
    }
    
    public void extendSelection(int index) {
        // index is the new selection end, kept within the text length.
        if(index > mTextView.getText().length()) {
            index = mTextView.getText().length();
        }
        
        ((ITeltevikTextEditor)mTextView).callSuperExtendSelection(index);
    }
    
    Point[] calculateCenterPointsForAboveAndBelowLine(int start, int end) {
    	return calculateCenterPointsForAboveAndBelowLine(start,end,this);
    }
    
    // this method can be used by any other class
	static Point[] calculateCenterPointsForAboveAndBelowLine(int start, int end, ITeltevikTextContainer textContainer) {
		
		Point startPointForAboveLine = textContainer.getPointOfPositionInText(start, true);
		Point endPointForAboveLine = textContainer.getPointOfPositionInText(end, true);
		if(startPointForAboveLine==null||endPointForAboveLine==null){
			return null;
		}
		//Center point for above line.
		Point centerPointForAboveLine;
		centerPointForAboveLine = new Point((startPointForAboveLine.x+endPointForAboveLine.x)/2,startPointForAboveLine.y);
	    
	    Point startPointForBelowLine = textContainer.getPointOfPositionInText(start, false);
	    Point endPointForBelowLine = textContainer.getPointOfPositionInText(end, false);
	    if(startPointForAboveLine==null||endPointForBelowLine==null){
	    	return null;
	    }
	    Point centerPointForBelowLine = new Point((startPointForBelowLine.x+endPointForBelowLine.x)/2,endPointForBelowLine.y);
	    Log.v(TAG,"start pos: " + start + "end pos: " + end);
	    Log.v(TAG,"center point for above line: " + centerPointForAboveLine.x + " " + centerPointForAboveLine.y);
	    Log.v(TAG,"center point for below line: " + centerPointForBelowLine.x + " " + centerPointForBelowLine.y);
		return new Point[]{centerPointForAboveLine,centerPointForBelowLine};
	}

	/**
	 * Dismisses any showing previous quick action before replacing it, so only the newest one
	 * stays tracked here.
	 */
	QuickAction createAndSetNewQuickAction(View anchor,JsonParser parser,boolean showCreditsIfStoreIsEnabled){
        
	        if(mQuickAction!=null&&mQuickAction.isShowing()){
	            mQuickAction.dismiss();
	        }
	
	        mQuickAction = new QuickAction(mTextView.getContext(), anchor, parser,showCreditsIfStoreIsEnabled);
	        return mQuickAction;
	}
	
	/**
	 * For text views this does nothing and returns the null watcher; callers get back the same
	 * instance whether or not it was attached.
	 */
	ITeltevikTextWatcher removeTheTeltevikTextWatcher(){
		
		if(!mIsEditText){
			return mTextWatcher;
		}
		
		if(mTextWatcherEnabled){
			((ITeltevikTextEditor)mTextView).callSuperRemoveTextChangedListener(mTextWatcher);
			mTextWatcherEnabled=false;
		}

		return mTextWatcher;
	}
	
	ITeltevikTextWatcher addTheTeltevikTextWatcher(){
		
		if(!mIsEditText){
			return mTextWatcher;
		}
		
		if(!mTextWatcherEnabled){
			((ITeltevikTextEditor)mTextView).callSuperAddTextChangedListener(mTextWatcher);
			mTextWatcherEnabled=true;
		}
	
		return mTextWatcher;
	}
	
	/**
	 * Other watchers pass straight to the superclass; only a Teltevik watcher is redirected, and
	 * it is logged as an error.
	 */
	void removeTextChangedListener(TextWatcher watcher){
		
		// Sent through removeTheTeltevikTextWatcher so the enabled flag stays correct. At most one
		// Teltevik watcher is ever attached.
		if(watcher instanceof ITeltevikTextWatcher){
			Log.e(true,TAG,"Removing the Teltevik text watcher not through calling removeTheTeltevikTextWatcher() which makes sure that there is a max of only one such watcher at each time");
			removeTheTeltevikTextWatcher();
		}else{
			((ITeltevikTextEditor)mTextView).callSuperRemoveTextChangedListener(watcher);
		}
	}
	
	void addTextChangedListener(TextWatcher watcher){
		
		// Sent through addTheTeltevikTextWatcher so the watcher is never attached twice.
		if(watcher instanceof ITeltevikTextWatcher){
			Log.e(true,TAG,"Adding the Teltevik text watcher not through calling addTheTeltevikTextWatcher() which makes sure that there is a max of only one such watcher at each time");
			addTheTeltevikTextWatcher();
		}else{
			((ITeltevikTextEditor)mTextView).callSuperAddTextChangedListener(watcher);
		}
	}
}
