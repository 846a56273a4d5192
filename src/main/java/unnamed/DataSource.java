package unnamed;

/** Gives ResourceLoader the bytes of a resource id. */
public interface DataSource {
    /**
     * Each call hands back the bytes of the resource with this numeric id.
     */
    byte[] loadResource(int id);
}
