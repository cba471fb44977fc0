/*
 * Contract for recording a reservation and later taking it back as a boolean.
 */
package jp.quatenex.pick.android.activity;

public interface MoveTopReserver {
	void pushReservation();
	
	boolean popReservation();
}
