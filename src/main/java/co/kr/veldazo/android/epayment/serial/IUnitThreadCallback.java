/*
 * Told by a UnitThread, with its id, once its reply has arrived.
 */
package co.kr.veldazo.android.epayment.serial;

interface IUnitThreadCallback {
    void onThreadFinishedCallback(int id, Object obj);
}
