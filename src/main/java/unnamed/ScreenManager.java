/*
 * Keeps one shared holder for the MIDlet and its current view. setView replaces the window's
 * content with the new view, adjusting the window once on the first change, and records the view
 * so that a repeated call with the same view does nothing.
 */
package unnamed;

import android.view.SurfaceView;

import javax.microedition.midlet.MIDlet;

public class ScreenManager {
   private static ScreenManager instance;
   public Callback view;
   public static MIDlet midlet;

   boolean fullscreenApplied = false;

   /**
    * The owner is stored only on the first call; later calls return the existing instance and
    * ignore their argument.
    */
   public static ScreenManager getInstance(MIDlet owner) {
      if (instance == null) {
         midlet = owner;
         instance = new ScreenManager();
      }

      return instance;
   }

   public Callback getView() {
      return this.view;
   }

   public void setView(Callback newView) {
      if (newView != this.view) {
         // The window feature and flags are applied before the first content change, and the flag
         // stops them being requested again.
         if (!fullscreenApplied) {
            midlet.requestWindowFeature(1);
            midlet.getWindow().setFlags(1024, 1024);
            midlet.getWindow().setFlags(128, 128);
            fullscreenApplied = true;
         }
         // The view must be a SurfaceView; null (the J2ME setCurrent(null)) shows none.
         if (newView == null) {
            ((android.view.ViewGroup) midlet.findViewById(android.R.id.content)).removeAllViews();
         } else {
            midlet.setContentView((SurfaceView)newView);
         }
         this.view = newView;
      }

   }

}
