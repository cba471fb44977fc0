package jp.quatenex.pick.android.redefinition.gson.stream;

/**
 * Lexical scope of a JSON value being read or written.
 */
enum JsonScope {

  /**
   * An array with no elements requires no separators or newlines before it is
   * closed.
   */
  EMPTY_ARRAY,

  /**
   * An array with at least one value requires a comma and newline before the next
   * element.
   */
  NONEMPTY_ARRAY,

  /**
   * An object with no name/value pairs requires no separators or newlines
   * before it is closed.
   */
  EMPTY_OBJECT,

  /**
   * An object whose most recent element is a key. The reader has read the
   * '{"name"' part of a name/value pair. The next element must be a value.
   */
  DANGLING_NAME,

  /**
   * An object with at least one name/value pair requires a comma and newline
   * before the next element.
   */
  NONEMPTY_OBJECT,

  /**
   * Top-level scopes: no value read or written yet, then one value present, then the stream has
   * been closed and no further use is allowed.
   */
  EMPTY_DOCUMENT,
  NONEMPTY_DOCUMENT,
  CLOSED;
}
