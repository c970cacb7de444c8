package app.function;

/** An interface that transforms one object into another. */
public interface Transform<V, T> {
  /**
   * Transform an object of type V into an object of type T.
   *
   * @param original The original object.
   * @return the transformed object.
   */
   T apply(V original);
}
