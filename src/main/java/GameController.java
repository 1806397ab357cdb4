import javax.microedition.midlet.MIDlet;

public final class GameController
        extends GameEngine {

    private GameData dataStore;
    private byte lock = 0;
    public byte previousState = 0;

    /**
     * Eleven slots, one per state value 0 to 10.
     */
    public GameController(MIDlet midlet, byte state, short totalImages, short totalSounds) {
        super(midlet, totalImages, totalSounds);
        dataStore = new GameData();
        /* Initialise the layers array */
        layers = new Screen[11];
        /* Set the initial state */
        setState(state);
        /* Set the animation loop delay  */
        setFrameDelay(25);
        /* Set the canvas repaint delay */
        getCanvas().setRepaintDelay(75);
    }

    /**
     * The outgoing layer always gets onHide, and its number becomes previousState. Lock 1 keeps
     * the outgoing screen object in its slot. Lock 2 builds no new screen, so the target slot must
     * already hold one or onShow throws. The lock is never reset here.
     */
    public final synchronized void setState(byte state) {
        previousState = currentLayer;
        if (layers[currentLayer] != null) {
            layers[currentLayer].onHide();
        }
        if (lock != 1) {
            layers[currentLayer] = null;
        }
        currentLayer = state;
        if (lock != 2) {
            switch (currentLayer) {
                case 0: // Splash layer
                case 1: // Title layer
                case 2: // Main menu layer
                case 3: // High scores layer
                case 4: // Settings layer
                case 5: // Instructions layer
                case 6: // About layer
                case 7: // Pause layer
                case 9: // Story layer
                case 10: // Sound option layer
                    layers[state] = new MenuScreen(this, dataStore);
                    break;

                // Only the stage state builds a StageScreen; every other state from 0 to 10 gets a
                // new MenuScreen.
                case 8: // Stage layer

                    layers[8] = new StageScreen(this, dataStore);
                    break;
            }
        }

        // Every setState ends in exactly one onShow of the target screen.
        layers[state].onShow();
    }

    public final void setLock(byte value) {
        lock = value;
    }


    public final int getLock() {
        return lock;
    }
}// End of class GameController
