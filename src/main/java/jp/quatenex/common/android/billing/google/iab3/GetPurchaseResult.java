/*
 * Collects a purchase query's numeric response code and the purchases found. Callers set the code
 * and add purchases one at a time, then read them back. toString prints the code and each purchase
 * on its own line.
 */
package jp.quatenex.common.android.billing.google.iab3;

import java.util.ArrayList;
import java.util.List;

public class GetPurchaseResult {

	public int responseCode;
	private ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();
	
	public GetPurchaseResult()
	{
	}
	
	public void setResponseCode(int code)
	{
		responseCode = code;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public boolean isSuccessed()
	{
		// Only a response code of 0 counts as success.
		return responseCode == 0;
	}
	
	public List<Purchase> getPurchaseList()
	{
		// Returns the internal list itself, so changes by the caller also change this result.
		return mPurchaseList;
	}
	
	public void addPurchase(Purchase p)
	{
		mPurchaseList.add(p);
	}
	

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SkuDetailResult");
		sb.append(" responseCode + " + responseCode);
		List<Purchase> skuList = getPurchaseList();

		for (Purchase detail : skuList)
		{
			sb.append("\r\n");
			sb.append(detail.toString());
		}
		
		return sb.toString();
	}
}
