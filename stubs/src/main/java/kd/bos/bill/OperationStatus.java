// Stand-in for the host platform's status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
