public abstract class Node extends EventTarget {
   public Panel parent;
   public Node nextSibling;
   public boolean visible = true;
   public short posX;
   public short posY;
   public short width;
   public short height;

   public Node resolveTarget() {
      return this;
   }

   public boolean handleKey(Node source, int command, int key) {
      return false;
   }

   public boolean handleCommand(Node source, int command, int key) {
      return false;
   }

   /**
    * Deactivating clears this node as the active child of the panel held in
    * GameState.canvas.root. Activating changes nothing here.
    */
   public void setActive(boolean active) {
      if(!active) {
         Panel owner = GameState.canvas.root;
         Node current = owner.activeChild;
         if(current == this) {
            GameState.clearActiveChild(owner);
         }
      }

   }

   public void onShow() {}

   public void onHide() {}

   public abstract void paint(Layer layer);
}
