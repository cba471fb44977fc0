/*
 * Root type of every request parameter, with no members; PutApi checks parameters for its
 * subinterfaces to choose the server and the PUT body.
 */
package jp.quatenex.pick.android.api.request;

public interface RequestParam {
}
