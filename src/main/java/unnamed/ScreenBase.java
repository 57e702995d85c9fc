package unnamed;

public abstract class ScreenBase extends Widget {
   /**
    * Only the vertical position and height are set here.
    */
   public ScreenBase(int top, int height) {
      this.top = top;
      this.height = height;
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

   public final void init(TypedVector config, TypedVector content) {
      super.init(config, content);
      if(content == null) {
         this.setup(content);
      }

   }

   /**
    * The four arrow flags are cleared after the content is applied, so new content never starts
    * with arrows shown.
    */
   public final void setup(TypedVector content) {
      super.setup(content);
      this.resetFlags();
   }

   public void onReconfigure(TypedVector content) {
      this.setup(content);
   }
}
