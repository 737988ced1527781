package valrarix._engine20;

/**
 * The scene a renderer draws; createScene may return a subclass.
 */
public class Scene {
}
