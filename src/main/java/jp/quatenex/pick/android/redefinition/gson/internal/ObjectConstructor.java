package jp.quatenex.pick.android.redefinition.gson.internal;

/**
 * Creates a new instance of T with no arguments, so the type need not have a public no-arg
 * constructor.
 */
public interface ObjectConstructor<T> {
  /**
   * constructs a type.
   */
  public T construct();
}
