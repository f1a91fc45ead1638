// Stand-in for the display firmware's AIDL interface of the "SMARTNetworkService" system service,
// which names the Ethernet interface and reports its link (local binder only).
package android.os;

public interface ISMARTNetworkService extends IInterface {
    String getEthernetInterface(boolean bsq) throws RemoteException;

    boolean hasEthernetLink(boolean bsq) throws RemoteException;

    class Default implements ISMARTNetworkService {
        @Override
        public String getEthernetInterface(boolean bsq) throws RemoteException {
            return null;
        }

        @Override
        public boolean hasEthernetLink(boolean bsq) throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements ISMARTNetworkService {
        public static final String DESCRIPTOR = "android.os.ISMARTNetworkService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTNetworkService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // For a binder from another process this gives null, where a generated AIDL stub would
            // wrap the binder in a proxy.
            return (ISMARTNetworkService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
