/*
 * Marker type with no members: PutApi.getUrl sends any parameter that implements it to the obs
 * server.
 */
package jp.quatenex.pick.android.api.request;

public interface ObsRequestParam extends RequestParam {
}
