package valrarix._engine20;

/**
 * Wrapper around a handle into a shader.
 */
class ShaderHandle {
    /**
     * Location and component count of one slot; the name is accepted but not stored.
     */
    final ShaderProgram owner;
    public final int location;
    public final int size;

    public ShaderHandle(ShaderProgram owner, String name, int location, int size) {
        this.owner = owner;
        this.location = location;
        this.size = size;
    }
}
