/*
 * Carries the outcome of one share request: an integer result code and lists of service
 * identifiers grouped by why sharing failed. Getters return an empty immutable list in place of
 * null, so callers such as ErrorMessage can call size and get without null checks.
 */
package jp.quatenex.pick.android.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareResponseInfo  {

    /**
     * -1 marks a result that was never set. It matches no ServerResultCode, so ShareAsyncTask
     * treats it as a failure.
     */
    private int result = -1;

    private ArrayList<String> blockedList = null;
    private ArrayList<String> expiredList = null;
    private ArrayList<String> ratelimitList = null;
    private ArrayList<String> shareFailList = null;
    
    public int getResult() {
        return result;
    }
    
    public void setResult(int result) {
        this.result = result;
    }
    
    public List<String> getBlockedList() {
        if(null == blockedList){
            // Collections.emptyList is immutable, so callers must not add to the list they get
            // back when nothing was set.
            return Collections.emptyList();
        }
        return blockedList;
    }

    public void setBlockedList(ArrayList<String> blockedList) {
        // The reference passed in is stored as is, so later changes to that list show up here.
        this.blockedList = blockedList;
    }

    public List<String> getExpiredList() {
        if(null == expiredList){
            return Collections.emptyList();
        }
        return expiredList;
    }

    public void setExpiredList(ArrayList<String> expiredList) {
        this.expiredList = expiredList;
    }

    public List<String> getRatelimitList() {
        if(null == ratelimitList){
            return Collections.emptyList();
        }
        return ratelimitList;
    }

    public void setRatelimitList(ArrayList<String> ratelimitList) {
        this.ratelimitList = ratelimitList;
    }
    
    public List<String> getShareFailList() {
        if(null == shareFailList){
            return Collections.emptyList();
        }
        return shareFailList;
    }

    public void setShareFailList(ArrayList<String> shareFailList) {
        this.shareFailList = shareFailList;
    }
    
}
