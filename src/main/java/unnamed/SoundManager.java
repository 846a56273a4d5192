package unnamed;

// Audio manipulation class
public final class SoundManager implements DataSource {
    
    public static ResourceLoader loader;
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
        loader = ResourceLoader.getInstance();
        instance = new SoundManager();
	loader.setSource(instance);
        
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
        loader.setLoadPriority(priority);
        loader.enqueueLoad(resourceId);
        return true;
    }
    
    
    public static void pause(){
	if (loader != null) loader.stopCurrent();
    }
    
    
    public static void stop(int resourceId) {
	loader.enqueueStop(resourceId);
    }
    
        
    public static void applySetting() {
	// The engine is told only when the setting changes; if loader is null the change is still
	// recorded and never sent.
	if (wasEnabled != soundEnabled && loader != null) loader.setEnabled(soundEnabled);
	wasEnabled = soundEnabled;
    }
}
