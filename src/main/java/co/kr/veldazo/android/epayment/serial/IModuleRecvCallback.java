/*
 * Receives each raw chunk that SerialInterface reads from the port.
 */
package co.kr.veldazo.android.epayment.serial;

interface IModuleRecvCallback {
    void recvPacket(byte[] data);
}
