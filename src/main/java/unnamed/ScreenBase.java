package unnamed;

public abstract class ScreenBase extends Widget {
   /**
    * Only the vertical position and height are set here.
    */
   public ScreenBase(int var1, int var2) {
      this.y = var1;
      this.height = var2;
   }

   public void drawFocus() {
      this.showFocus();
   }

   public void clearFocus() {
      this.hideFocus();
   }

   public final void resetFlags() {
      this.highlighted = false;
      this.pressed = false;
      this.dragging = false;
      this.selected = false;
   }

   public final void layout() {
   }

   public final void configure(TypedVector var1, TypedVector var2) {
      super.configure(var1, var2);
      if(var2 == null) {
         this.applyContent(var2);
      }

   }

   /**
    * Flags are cleared after the content is applied, so new content never starts highlighted,
    * pressed, dragged or selected.
    */
   public final void applyContent(TypedVector var1) {
      super.applyContent(var1);
      this.resetFlags();
   }

   public void onData(TypedVector var1) {
      this.applyContent(var1);
   }
}
