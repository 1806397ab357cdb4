public interface Screen {
    public void onShow();
    public void onHide();
    public void onUpdate();
    public void onPause();
    public void onResume();
    public void onKeyPressed(int keyCode);
    public void onKeyReleased(int keyCode);
    public void paint(GameGraphics g);
}
