package unnamed;

public abstract class ScreenBase extends Widget {
   /**
    * Only the vertical position and height are set here.
    */
   public ScreenBase(int var1, int var2) {
      this.top = var1;
      this.height = var2;
   }

   public void paintFocus() {
      this.paintBar();
   }

   public void paintUnfocus() {
      this.clearBar();
   }

   public final void resetFlags() {
      this.hasUpIcon = false;
      this.hasDownIcon = false;
      this.hasLeftIcon = false;
      this.hasRightIcon = false;
   }

   public final void layout() {
   }

   public final void init(TypedVector var1, TypedVector var2) {
      super.init(var1, var2);
      if(var2 == null) {
         this.setup(var2);
      }

   }

   /**
    * The four arrow flags are cleared after the content is applied, so new content never starts
    * with arrows shown.
    */
   public final void setup(TypedVector var1) {
      super.setup(var1);
      this.resetFlags();
   }

   public void onReconfigure(TypedVector var1) {
      this.setup(var1);
   }
}
