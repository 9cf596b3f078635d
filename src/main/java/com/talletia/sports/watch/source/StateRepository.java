/*
 * Gives the app one shared entry point for sending messages to the BLE device, forwarding each
 * call to a StateDeviceDataSource. It also defines two holders of LiveData values for reporting
 * single-file and multi-file transfer progress. The repository is a lazily created singleton. The
 * holders are plain objects whose values start at false or zero and go back to those values on
 * clear().
 */
package com.talletia.sports.watch.source;

import androidx.lifecycle.MediatorLiveData;

public class StateRepository {
    private static final String TAG = "StateRepository";
    /**
     * volatile makes the fully constructed instance visible to other threads in the double-checked
     * lock below.
     */
    private static volatile StateRepository sInstance = null;

    /**
     * Created once per repository, so with the singleton there is a single data source behind
     * every sendMessageToBLEDevice call.
     */
    StateDeviceDataSource mStateDeviceDataSource = new StateDeviceDataSource();

    public static StateRepository getInstance() {
        // The first, unlocked check skips synchronization once the instance exists; the second,
        // inside the lock, stops two threads that both saw null from each creating one.
        if (sInstance == null) {
            synchronized (StateRepository.class) {
                if (sInstance == null) {
                    sInstance = new StateRepository();
                }
            }
        }
        return sInstance;
    }

    private StateRepository() {
    }


    public boolean sendMessageToBLEDevice(String msg) {
        return mStateDeviceDataSource.sendMessageToBLEDevice(msg);
    }


    public static class FileTransferRelatedObserver {

        private MediatorLiveData<Boolean> isDone;
        private MediatorLiveData<Integer> errorCode;
        private MediatorLiveData<Integer> transferredSize;

        /**
         * LiveData.setValue must be called on the main thread, so this constructor and clear()
         * must run there too.
         */
        public FileTransferRelatedObserver() {
            isDone = new MediatorLiveData<>();
            isDone.setValue(false);
            errorCode = new MediatorLiveData<>();
            errorCode.setValue(0);
            transferredSize = new MediatorLiveData<>();
            transferredSize.setValue(0);
        }

        public MediatorLiveData<Boolean> isDone() {
            return isDone;
        }

        public MediatorLiveData<Integer> getErrorCode() {
            return errorCode;
        }

        public MediatorLiveData<Integer> getTransferredSize() {
            return transferredSize;
        }

        /**
         * Resets to the same starting values as the constructor so the holder can be reused for
         * another transfer; active observers receive each reset value.
         */
        public void clear() {
            isDone.setValue(false);
            errorCode.setValue(0);
            transferredSize.setValue(0);
        }
    }



    public static class MultiFileTransferRelatedObserver {

        private MediatorLiveData<Boolean> isDone;
        private MediatorLiveData<Integer> hasTransferred;
        private MediatorLiveData<Integer> errorCode;
        private MediatorLiveData<Integer> totalFileSize;
        private MediatorLiveData<Integer> transferredSize;
        private MediatorLiveData<Integer> totalCount;

        /**
         * Follows the FileTransferRelatedObserver pattern with three more counters; all six start
         * at false or zero, and clear() restores them in the same way.
         */
        public MultiFileTransferRelatedObserver() {
            isDone = new MediatorLiveData<>();
            isDone.setValue(false);
            hasTransferred = new MediatorLiveData<>();
            hasTransferred.setValue(0);
            errorCode = new MediatorLiveData<>();
            errorCode.setValue(0);
            totalFileSize = new MediatorLiveData<>();
            totalFileSize.setValue(0);
            transferredSize = new MediatorLiveData<>();
            transferredSize.setValue(0);
            totalCount = new MediatorLiveData<>();
            totalCount.setValue(0);
        }

        public MediatorLiveData<Boolean> isDone() {
            return isDone;
        }

        public MediatorLiveData<Integer> getHasTransferred() {
            return hasTransferred;
        }

        public MediatorLiveData<Integer> getErrorCode() {
            return errorCode;
        }

        public MediatorLiveData<Integer> getTotalFileSize() {
            return totalFileSize;
        }

        public MediatorLiveData<Integer> getTransferredSize() {
            return transferredSize;
        }

        public MediatorLiveData<Integer> getTotalCount() {
            return totalCount;
        }

        public void clear() {
            isDone.setValue(false);
            hasTransferred.setValue(0);
            errorCode.setValue(0);
            totalFileSize.setValue(0);
            transferredSize.setValue(0);
            totalCount.setValue(0);
        }
    }

}
