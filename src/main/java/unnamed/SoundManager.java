package unnamed;

// Audio manipulation class
public final class SoundManager implements DataSource {
    
    public static ResourceLoader player;
    public static boolean soundEnabled = true;
	private static boolean wasEnabled =  false;
    private static SoundManager instance;
    private static String[] resourceNames;
   
    
    public final byte[] loadResource(int resourceId) {
	// Builds a string that is never used; the call only reads the stored name.
	new StringBuffer().append("PMAudio.loadResource() id: ").append(resourceNames[resourceId]);
	return GameEngine.readResource(resourceNames[resourceId]);
    }
        
    
    public static void init(){
        // Initialise the ResourceLoader engine
        player = ResourceLoader.getInstance();
        instance = new SoundManager();
	player.setSource(instance);
        
        // Create a new array for the resource names
        resourceNames = new String[25];
    }
    
    
    
    public static int registerResource(int id, String resourceName, int type){
        // Type 1 adds .mid and type 6 adds .wav; any other type keeps the name as given.
        switch(type){
            case 1: {
		resourceName = new StringBuffer().append(resourceName).append(".mid").toString();
                break;
            }
            case 6: {
		resourceName = new StringBuffer().append(resourceName).append(".wav").toString();
                break;
            }
        }
	resourceNames[id] = resourceName;
	// Always returns -4 whatever the input.
	return -4;
    }
        
    
    public static boolean play(int resourceId, int priority){
        player.setLoadPriority(priority);
        player.enqueueLoad(resourceId);
        return true;
    }
    
    
    public static void pause(){
	if (player != null) player.reloadCurrent();
    }
    
    
    public static void setVolume(int resourceId) {
	player.enqueueUnload(resourceId);
    }
    
        
    public static void applySetting() {
	// The engine is told only when the setting changes; if player is null the change is still
	// recorded and never sent.
	if (wasEnabled != soundEnabled && player != null) player.setEnabled(soundEnabled);
	wasEnabled = soundEnabled;
    }
}
