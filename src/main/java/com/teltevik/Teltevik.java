package com.teltevik;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;

/**
 * Static entry point. Every method here except init and isInit checks initialization before doing
 * any work.
 */
public class Teltevik {

    private final static String TAG = "Teltevik";

    private static boolean isInit = false;

    private static Context sContext;

    /**
     * Initializes Teltevik. Must be called before any other method.
     * Calling it again after a successful initialization does nothing.
     * 
     * @param context         A context; its application context is kept
     */
    public static synchronized void init(  Context context) {
        
        // This check comes before the null check, so a repeat call with a null context returns
        // quietly instead of throwing.
        if(isInit()){
            Log.i(TAG,"Not initializing Teltevik because it is already initialized");
            return;
        }
        
        android.util.Log.i(TAG,"Initializing Teltevik version 2.19");
        
        if(context==null){
            throw new IllegalArgumentException("Context cannot be null");
        }
        
        // The application context is kept so the static field does not hold on to an activity.
        sContext = context.getApplicationContext();

        TeltevikStatics.init(context.getApplicationContext(),false);

        // Set last, so if TeltevikStatics.init throws, isInit stays false and a later call tries
        // again.
        isInit=true;   
    }

    public static boolean isInit(){
        return isInit;
    }
    /**
     * Use this method to close all opened popups of teltevik. If there is no opened popup, nothing will happen.
     * @return Returns true if there were opened popups and they were closed.
     */
    public static boolean closeAllOpenedPopups() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        try{
            // The non-short-circuit | makes both kinds of popup get dismissed even when the first
            // call already returns true.
            return QuickAction.dismissAllOpenedQuickActions()|TeltevikEmoticonsButtonMaker.dismissAllOpenedButtonPopups(); 
        }catch(Throwable ex){
            // Any throwable is logged and reported as "nothing closed".
            Log.e(true, TAG, "Caught an Exception in closeAllOpenedPopups", ex);
            return false;
        }
    }
    
    /**
     * Decodes the icons that are in the provided string and returns the plain text of the message (without the encoded icons)
     * @param context
     * @param source
     * @return
     */
    public static String getOriginalString(Context context,String source){
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return TeltevikIconConverter.getOriginalString(context, source);
    }
    
    /**
     * Encodes the given text with teltevik icons into a string.
     * 
     * Use decodeMessage(...) to convert the encoded string back to text with the icons.
     * @param textWithIcons
     * @return
     */
    public static String encodeMessage(Spannable textWithIcons){
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return TeltevikIconConverter.encodeMessage(textWithIcons, sContext,true,null);
    }
    
    /**
     * Decodes the given encoded text to an editable with icons. 
     * 
     * @param text
     * @param infoDisplayer
     * @param useSmallIcons
     * @return
     */
    public static Editable decodeMessage(CharSequence text,IIconInfoDisplayer infoDisplayer,boolean useSmallIcons){        
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        
        // Built from text.toString(), so spans already on the input are dropped before decoding. A
        // null text throws here.
        Editable editable =
                Editable.Factory.getInstance().newEditable(text.toString());
        
        TeltevikIconConverter.decodeMessage(sContext, editable, null, infoDisplayer,
                TeltevikPhraseReplacementData.getDataParser(), false, null,useSmallIcons);
        return editable;
    }
    
    /**
     * Use this method to make a button an Teltevik emoticons button.
     * 
     * @param button
     * @param teltevikEmoticonsButtonPlaceholder
     * @param parentLayout
     * @param editText
     * @param listener
     * @param usePadding
     */
    public static boolean makeButtonTeltevikEmoticonsButton(View button
                                                            ,LinearLayout teltevikEmoticonsButtonPlaceholder
                                                            ,ViewGroup parentLayout
                                                            ,TeltevikEditText editText  
                                                            ,OnTeltevikEmoticonsKeyboardListener listener
                                                            ,boolean usePadding ){
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return (new TeltevikEmoticonsButtonMaker()).makeButtonTeltevikEmoticonsButton(button, teltevikEmoticonsButtonPlaceholder
                                                                                    , parentLayout, editText, listener
                                                                                    , usePadding);
    }
 
    /**
     * Use this method to make a button an Teltevik emoticons button, without a placeholder layout.
     * 
     * @param button
     * @param parentLayout
     * @param editText
     * @param listener
     * @param usePadding
     */
    public static boolean makeButtonTeltevikEmoticonsButton(View button ,ViewGroup parentLayout ,TeltevikEditText editText,  
                                                         OnTeltevikEmoticonsKeyboardListener listener,boolean usePadding ){
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        
        // Same as the full overload with no placeholder layout.
        return makeButtonTeltevikEmoticonsButton(button ,null, parentLayout
                                                ,editText,listener, usePadding );
    }
    
    public interface OnTeltevikEmoticonsKeyboardListener {
		public void onShow();

		public void onHide();
	}
}
