package unnamed;

public final class Config
{
   
    public boolean active;
    
    
    public Config()
    {
        
    }
    
    public Config(GameCanvas2 canvas)
    {
        // Only the constructor that takes a canvas sets the shared Engine.canvas.
        active = false;
        
        Engine.canvas = canvas;   
    }
}
