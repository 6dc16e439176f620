/*
 * Told by a UnitThread, with its id, each time its state is about to change.
 */
package co.kr.veldazo.android.epayment.serial;

interface IStateCallback {
    void onStateChanged(int id, int oldState, int newState);
}
