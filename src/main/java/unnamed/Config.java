/*
 * Keeps a started flag; the canvas constructor clears it and publishes the given canvas through
 * Engine.canvas.
 */
package unnamed;

public final class Config
{
   
    public boolean started;
    
    
    public Config()
    {
        
    }
    
    public Config(GameCanvas2 canvas)
    {
        started = false;
        
        Engine.canvas = canvas;   
    }
}
