/*
 * Plain serializable record of an alert: message text, sender, message id, receiver nick and hash,
 * and creation time, with no behavior.
 */
package jp.quatenex.pick.android.model.domain.news;

import java.io.Serializable;
import java.util.Date;

public class NewsAlertMessage implements Serializable {

	private static final long serialVersionUID = -3991823722232003226L;

	public String message;
	public String sender;
	public String messageId;
	public String receiverUserNick;
	public String receiverUserHash;
	public Date created;

}
