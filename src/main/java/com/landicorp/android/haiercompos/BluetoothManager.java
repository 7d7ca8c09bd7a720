/*
 * Keeps one Bluetooth RFCOMM link to a product open at a time. It can switch the adapter on, scan
 * and report nearby devices to a BluetoothSearchListener, connect to an address, and send a
 * request whose reply, timeout or error reaches a CommunicationCallBack. SetupConnectionThread
 * connects the socket and starts ExchangeThread, which polls the input stream and posts result
 * messages to the Handler owned by CtrlThread; that handler updates the shared state and starts
 * each callback on a fresh thread. The open and sending flags and the device state are guarded by
 * mSendingLock, which openDevice, exchangeData, closeResource and every handled message take.
 * openDevice must succeed before exchangeData, and only one exchange may be pending at once.
 */
package com.landicorp.android.haiercompos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 蓝牙管理类，支持与产品通信，建立连接，发送数据
 */
public class BluetoothManager
{
    /**
     * Passed to createRfcommSocketToServiceRecord when the client socket is built, so the remote
     * device must offer a service record with this same UUID for connect() to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Holds the instance built by the first getInstance(Context) call; later calls return it and
     * ignore their Context argument.
     */
    private static BluetoothManager mBtCommManager = null; // 单例模式

    private static final String DEBUG_TAG = "BluetoothManager";
    private static final boolean D = true;

    // 框架定义：0代表断开连接，1代表正连接,2代表已连接，3代表正在发送数据，4代表正在接收数据
    private static final int STATE_DISCONNECT = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_SENDING = 3;
    /**
     * RECVING is entered by exchangeData after the write; the control thread hands data, timeouts
     * and frame errors to the callback only in this state.
     */
    private static final int STATE_RECVING = 4;

    private Context mContext = null;
    private CommunicationCallBack mCallback = null;

    /**
     * Set right after the write in exchangeData; ExchangeThread compares the current time against
     * it to detect a missing reply.
     */
    private long mStartTime = 0;
    /**
     * Reply window in milliseconds, used both by the polling timeout check and as the limit given
     * to unpack; resetSendVar and resetOpenVar put it back to 1500. Example: exchangeData with
     * timeout 3000 and a write that returns at 10000 ms raises a timeout once the clock passes
     * 13000 ms.
     */
    private long mDataTimeout = 0;

    /**
     * Guards mOpenState, mSendingState, the device state and the thread fields. Every path that
     * locks it must unlock it before returning, and the handler unlocks before starting a callback
     * thread, so a callback can call exchangeData at once.
     */
    private Lock mSendingLock = null;
    /**
     * True only between a successful openDevice and closeResource or a handled disconnect.
     */
    private boolean mOpenState = false;
    /**
     * True from exchangeData until the control thread handles the reply, timeout or error; while
     * true, a second exchangeData returns -1.
     */
    private boolean mSendingState = false;
    /**
     * Arms the timeout check in ExchangeThread; it is cleared whenever that thread posts any
     * result, so a finished exchange cannot also time out.
     */
    private boolean mTimeoutAvailable = false;

    /**
     * Written by the connection thread just before it opens mSetupConnectionCondition, so
     * openDevice reads the final result after waking.
     */
    private boolean mSetupConnectionSuccess = false;
    /**
     * openDevice blocks on this without a time limit; close() after waking re-arms it so the next
     * open waits again.
     */
    private ConditionVariable mSetupConnectionCondition = null;

    /**
     * Set true by mBluezStateReceiver on STATE_ON, and cleared before each enable.
     */
    private boolean mOpenBluetoothSuccess = false;
    /**
     * Opened by mBluezStateReceiver on STATE_ON; the enabling code waits on it for at most 10000
     * ms and closes it afterwards.
     */
    private ConditionVariable mOpenBluetoothCondition = null;

    private CtrlThread mCtrlThread = null;
    private SetupConnectionThread mSetupConnectionThread = null;
    private ExchangeThread mExchangeThread = null;

    private BluetoothAdapter mBtAdapter = null;
    /**
     * Name to address of devices found in the current scan; rebuilt by each searchDevices and set
     * to null when discovery finishes.
     */
    private Map<String, String> mBtDevMap = null;
    private BluetoothSearchListener mBtSearchListener = null;

    /**
     * Holds one of the STATE_* values; the control thread picks its reaction to each message from
     * it.
     */
    private int mDeviceState = STATE_DISCONNECT;

    /**
     * Built inside CtrlThread.run after Looper.prepare, so it stays null until that thread has
     * started; every sender checks for null and drops its message when no handler exists.
     */
    private Handler mCtrlHandler = null;

    private enum DeviceState
    {
        DISCONNECT, CONNECTING, CONNECTD, SENDING, RECVING
    };

    /**
     * The Context is kept for registering and unregistering broadcast receivers; the lock and
     * condition variables are created once and reused by every reconnection.
     */
    private BluetoothManager(Context ctx)
    {
        this.mContext = ctx;
        mSendingLock = new ReentrantLock();
        mSetupConnectionCondition = new ConditionVariable();
        mOpenBluetoothCondition = new ConditionVariable();
        mOpenBluetoothSuccess = false;
        mOpenState = false;
        mSendingState = false;
    }

    /**
     * 获得BluetoothManager单例
     * 
     * @param ctx
     *            Context对象
     * @return BluetoothManager单例
     */
    public static BluetoothManager getInstance(Context ctx)
    {
        // Creates the instance lazily on first use.
        if (mBtCommManager == null)
        {
            mBtCommManager = new BluetoothManager(ctx);
        }
        return mBtCommManager;
    }

    /**
     * 获得已有的BluetoothManager单例
     * 
     * @return BluetoothManager单例
     */
    public static BluetoothManager getInstance()
    {
        // Returns null if getInstance(Context) has never been called.
        return mBtCommManager;
    }

    /**
     * 获得Device目前的状态
     * 
     * @return Device的状态
     */
    private int getDeviceState()
    {
        return this.mDeviceState;
    }

    /**
     * 设置Device的状态
     * 
     * @param state
     *            Device的状态
     */
    private void setDeviceState(int state)
    {
        this.mDeviceState = state;
        return;
    }

    /**
     * 返回是否接续接收超时
     * 
     * @return true表示正在接收数据 false表示停止接收数据
     */
    private boolean isTimeoutAvailable()
    {
        return mTimeoutAvailable;
    }

    /**
     * 设置是否持续接收数据
     * 
     * @param available
     *            需要设置的值
     */
    private void setTimeoutAvailable(boolean available)
    {
        // Written by exchangeData (true) and by ExchangeThread (false) from different threads.
        mTimeoutAvailable = available;
    }

    /**
     * 蓝牙扫描设备，该函数阻塞，当扫描停止时会有广播消息，然后会通过对象BluetoothSearchListener返回设备
     *
     * @param btsl
     *            回调对象
     * @return 函数执行结果 0表示成功；-1表示本机没有蓝牙设备; -2表示蓝牙模式切换开启失败;-3表示蓝牙模式扫描操作失败
     */
    public synchronized int searchDevices(BluetoothSearchListener btsl)
    {
        // Returns as soon as discovery has started, not when it ends; found devices arrive later
        // through mReceiver. Return codes: 0 started, -1 no adapter, -2 adapter could not be
        // switched on within 10 s, -3 startDiscovery refused.
        int ret = 0;
        this.mBtSearchListener = btsl;

        // 1、获取手机本地的蓝牙适配器，检测是否支持蓝牙功能
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // A new map for each scan, so devices seen in an earlier scan are reported again.
        mBtDevMap = new HashMap<String, String>();
        if (mBtAdapter == null)
        {
            // Device does not support Bluetooth
            return -1;
        }

        // 2、检测蓝牙设备状态、设定周边设备能够被搜索
        if (!mBtAdapter.isEnabled())
        {
            Log.e(DEBUG_TAG, "Bluetooth is not open,opening now!");
            // The state receiver is given its own looper thread, so STATE_ON can be delivered
            // while this thread blocks on the condition below; on the main looper a caller on the
            // main thread would block through the whole 10 s wait.
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }
            mContext.registerReceiver(mBluezStateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
            // Cleared before enable() so a true left from an earlier switch-on is not mistaken for
            // this one.
            mOpenBluetoothSuccess = false;
            if (!mBtAdapter.enable())
            {
                Log.e(DEBUG_TAG, "Bluetooth is opening failed !");
                mContext.unregisterReceiver(mBluezStateReceiver);
                hdthread.quit();
                return -2;
            }

            // Waits up to 10000 ms for STATE_ON; on timeout the flag stays false and -2 is
            // returned. close() re-arms the condition for the next enable.
            mOpenBluetoothCondition.block(10000);
            mOpenBluetoothCondition.close();
            hdthread.quit();
            mContext.unregisterReceiver(mBluezStateReceiver);
            if (mOpenBluetoothSuccess == false)
            {
                return -2;
            }
        }

        // 3、扫描设备
        if (mBtAdapter.isDiscovering())
        {
            Log.e(DEBUG_TAG, "is discovering, cancelDisCovery");
            // Stops a scan already running so startDiscovery below begins a fresh one.
            mBtAdapter.cancelDiscovery();
        }

        // 蓝牙扫描时，注册接收对象，当获得蓝牙搜索广播时触发onRecieve函数
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mContext.registerReceiver(mReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // On failure the receiver is removed here, because no finished broadcast will arrive to
        // remove it.
        if (!mBtAdapter.startDiscovery())
        {
            // 扫描蓝牙失败，取消之前的注册，BluetoothReceiver留给下次扫描
            mContext.unregisterReceiver(mReceiver);
            ret = -3;
        }

        return ret;
    }

    /**
     * Acts only on STATE_ON; the other states are just logged. The flag is set before the
     * condition opens so the waiting thread sees true once it wakes.
     */
    private final BroadcastReceiver mBluezStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state)
                {
                case BluetoothAdapter.STATE_OFF:
                    Log.e(DEBUG_TAG, "STATE_OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.e(DEBUG_TAG, "STATE_TURNING_OFF");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.e(DEBUG_TAG, "STATE_ON");
                    mOpenBluetoothSuccess = true;
                    mOpenBluetoothCondition.open();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.e(DEBUG_TAG, "STATE_TURNING_ON");
                    break;
                case BluetoothAdapter.ERROR:
                    break;
                }
            }
        }

    };

    /**
     * Reports each new device name once through discoverOneDevice and, when discovery ends, hands
     * the whole map to completeSearch and unregisters itself.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The map is keyed by name, so a second device with an already seen name is logged
                // as a repeat and not reported, even with a different address. Example: two
                // devices both named "POS" yield one discoverOneDevice call and one map entry.
                if (!mBtDevMap.containsKey(device.getName()))
                {
                    mBtSearchListener.discoverOneDevice(device.getName(), device.getAddress());
                    mBtDevMap.put(device.getName(), device.getAddress());
                }
                else
                {
                    if (D)
                        Log.e(DEBUG_TAG, "Repeat find Device:" + device.getName());
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                if(D)
                {
                    Log.e(DEBUG_TAG, "complete search!");
                }
                // completeSearch receives the live map; this method then drops the field but the
                // listener keeps its reference.
                mBtSearchListener.completeSearch(mBtDevMap);
                mContext.unregisterReceiver(mReceiver);
                mBtDevMap = null;
            }
        }

    };

    /**
     * 打开产品,该函数阻塞
     * 
     * @param devAddr
     *            目标蓝牙MAC地址
     * @return 函数执行结果 0表示成功；-1表示传入的蓝牙地址不符合规定;
     *         -2表示蓝牙开启失败；-3表示打开蓝牙设备失败；
     */
    public synchronized int openDevice(String devAddr)
    {
        // Holds mSendingLock during the whole connect, so exchangeData and closeResource wait
        // until it finishes. An already open link returns 0 at once, whatever address is passed.
        // Returns -1 bad address, -2 adapter not switched on, -3 connect failed.
        int ret = 0;
        mSendingLock.lock();
        if (this.mOpenState == true)
        {
            mSendingLock.unlock();
            return ret;
        }

        if (D)
            Log.d(DEBUG_TAG, "opening device" + devAddr);

        // checkBluetoothAddress accepts only upper-case colon-separated hex, so
        // "00:11:22:AA:BB:CC" passes and the lower-case form is rejected with -1.
        if (BluetoothAdapter.checkBluetoothAddress(devAddr) == false)
        {
            Log.e(DEBUG_TAG, "bluetooth device is not legal," + devAddr);
            ret = -1;
            mSendingLock.unlock();
            return ret;
        }

        // Fetched here too, since searchDevices may never have run.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice only builds a device object for the address; nothing is contacted until
        // connect().
        BluetoothDevice btDev = mBtAdapter.getRemoteDevice(devAddr);

        if (!mBtAdapter.isEnabled())
        {
            Log.e(DEBUG_TAG, "Bluetooth is not open,opening now!");
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }
            mContext.registerReceiver(mBluezStateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
            // Same switch-on sequence as in searchDevices, with every early return also releasing
            // mSendingLock.
            mOpenBluetoothSuccess = false;
            if (!mBtAdapter.enable())
            {
                Log.e(DEBUG_TAG, "Bluetooth is opening failed !");
                mContext.unregisterReceiver(mBluezStateReceiver);
                hdthread.quit();
                ret = -2;
                mSendingLock.unlock();
                return ret;
            }

            mOpenBluetoothCondition.block(10000);
            mOpenBluetoothCondition.close();

            mContext.unregisterReceiver(mBluezStateReceiver);
            hdthread.quit();

            if (mOpenBluetoothSuccess == false)
            {
                ret = -2;
                mSendingLock.unlock();
                return ret;
            }
        }

        // A running scan is stopped here and again in the connection thread.
        if (mBtAdapter.isDiscovering())
        {
            Log.e(DEBUG_TAG, "is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        // Disarms the timeout so the new exchange thread cannot raise one from a stale mStartTime.
        setTimeoutAvailable(false);

        // The socket is created in the thread's constructor on this thread; connect() runs on the
        // new thread.
        this.mSetupConnectionThread = new SetupConnectionThread(btDev);
        mSetupConnectionThread.start();

        // CONNECTING is set before waiting; openDevice blocks for as long as connect() blocks,
        // since the wait has no limit.
        this.setDeviceState(STATE_CONNECTING);
        mSetupConnectionCondition.block();
        mSetupConnectionCondition.close();

        if (this.mSetupConnectionSuccess == true)
        {
            // CtrlThread starts only after the exchange thread runs; the 100 ms pause gives it
            // time to build mCtrlHandler, and results posted before then are lost.
            this.mCtrlThread = new CtrlThread();
            mCtrlThread.start();
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // Flags are set while the lock is still held, so exchangeData can never see a
            // half-open link.
            mOpenState = true;
            mSendingState = false;
            if (D)
                Log.e(DEBUG_TAG, "connecting bluetooth success");
            this.setDeviceState(STATE_CONNECTED);
            mSendingLock.unlock();
        }
        else
        {
            // Failure path: state goes back to DISCONNECT and no control thread is created.
            this.setDeviceState(STATE_DISCONNECT);
            if (D)
                Log.e(DEBUG_TAG, "connecting bluetooth failed");
            mSendingLock.unlock();
            ret = -3;
            return ret;
        }

        return ret;
    }

    /**
     * 给产品发送数据等
     * 
     * @param data
     *            发送给产品的数据
     * @param timeout
     *            接收数据超时时间
     * @param cb
     *            回调对象
     * @return 0表示发送成功，否则表示发送失败
     */
    public int exchangeData(byte[] data, long timeout, CommunicationCallBack cb)
    {
        // Does not wait for the reply: it writes, arms the timeout and returns; the outcome
        // reaches cb later on a new thread. Returns -2 when not open, -1 while an exchange is
        // pending, otherwise 0, even if the write fails, since that failure is reported as a
        // disconnect message instead.
        int ret = 0;
        mSendingLock.lock();

        if (mOpenState == false)
        {
            Log.e(DEBUG_TAG, "exhangeData Device is not open");
            mSendingLock.unlock();
            ret = -2;
            return ret;
        }

        if (mSendingState == true)
        {
            Log.e(DEBUG_TAG, "exchanging data,can't enter exchanging data");
            mSendingLock.unlock();
            ret = -1;
            return ret;
        }

        // The handler reads mCallback when it fires, so results go to the callback of the most
        // recent exchange.
        this.mCallback = cb;

        Log.d(DEBUG_TAG, "Enter Sending!");

        // mSendingState is set before the write so a second caller arriving after the lock is
        // released gets -1.
        mSendingState = true;
        this.setDeviceState(STATE_SENDING);
        this.mDataTimeout = timeout;

        mExchangeThread.write(data);
        // Timing starts after the write returns, so time spent writing does not count toward the
        // reply window.
        mStartTime = System.currentTimeMillis();

        // Arm the timeout, then move to RECVING, both under the lock; a reply message waits for
        // the lock and so is handled in RECVING.
        setTimeoutAvailable(true);
        this.setDeviceState(STATE_RECVING);

        mSendingLock.unlock();
        return ret;
    }

    /**
     * Ends one exchange but keeps the link open: back to CONNECTED with the default 1500 ms
     * window.
     */
    private void resetSendVar()
    {
        mDataTimeout = 1500;
        this.setDeviceState(STATE_CONNECTED);
        mSendingState = false;
    }

    /**
     * Marks the link fully closed; callers also clear the thread fields.
     */
    private void resetOpenVar()
    {
        mDataTimeout = 1500;
        this.setDeviceState(STATE_DISCONNECT);
        mSendingState = false;
        mOpenState = false;
    }

    /**
     * 关闭产品
     */
    public synchronized void closeResource()
    {
        // Does nothing when not open. The control looper is stopped first so no more messages are
        // handled, then the sockets are closed; once the socket is closed the exchange thread's
        // stream calls throw IOException and its loop ends, with the null handler making it post
        // nothing.
        mSendingLock.lock();
        if (this.mOpenState == false)
        {
            mSendingLock.unlock();
            return;
        }

        if (D)
            Log.d(DEBUG_TAG, "closing Resource");

        if (mCtrlHandler != null)
        {
            // Result messages come from obtainMessage() with what 0, so removeMessages(0) discards
            // every pending one before the looper quits.
            mCtrlHandler.removeMessages(0);
            mCtrlHandler.getLooper().quit();
            mCtrlHandler = null;
            mCtrlThread = null;
        }

        if (mSetupConnectionThread != null)
        {
            this.mSetupConnectionThread.cancel();
            mSetupConnectionThread = null;
        }

        if (mExchangeThread != null)
        {
            this.mExchangeThread.cancel();
            mExchangeThread = null;
        }

        resetOpenVar();
        mSendingLock.unlock();
        return;
    }

    /**
     * Looper thread that handles every result message in order. Each message takes mSendingLock,
     * branches on arg1 and then on the device state, and each case unlocks before any callback
     * thread starts.
     */
    private class CtrlThread extends Thread
    {
        @Override
        public void run()
        {
            Looper.prepare();
            // 消息码：0表示收到数据，5表示接收超时，20表示蓝牙通道断开，其余表示数据异常
            mCtrlHandler = new Handler()
            {
                public void handleMessage(final Message msg)
                {
                    Log.e(DEBUG_TAG, "CtrlThread handleMessage result:" + msg.arg1);
                    mSendingLock.lock();
                    if (msg.arg1 == ResultCode.TRANS_SUCCESS)
                    {
                        // Data is delivered only in RECVING; in any other state it is dropped, for
                        // example a reply that arrives after a timeout has already reset the state
                        // to CONNECTED.
                        final ResponseData recvCommData = (ResponseData) msg.obj;

                        if (D)
                            Log.e(DEBUG_TAG, "Device state:" + getDeviceState());
                        // 分支语句
                        switch (getDeviceState())
                        {
                        case STATE_RECVING:
                            resetSendVar();
                            mSendingLock.unlock();
                            // The callback runs on its own thread so user code neither holds the
                            // lock nor blocks this looper.
                            new Thread()
                            {
                                public void run()
                                {
                                    mCallback.onReceive(recvCommData.getBytes());
                                }
                            }.start();
                            break;
                        case STATE_SENDING:
                            mSendingLock.unlock();
                            break;
                        case STATE_DISCONNECT:
                            mSendingLock.unlock();
                            break;
                        case STATE_CONNECTING:
                            mSendingLock.unlock();
                            break;
                        case STATE_CONNECTED:
                            mSendingLock.unlock();
                            break;
                        }
                    }
                    else if (msg.arg1 == ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED)
                    {
                        // Disconnect: the reaction depends on what was in progress.
                        switch (getDeviceState())
                        {
                        case STATE_DISCONNECT:
                            mSendingLock.unlock();
                            break;
                        case STATE_CONNECTING:
                            // A disconnect while connecting is reported to the waiting openDevice
                            // as a failed connect.
                            mSetupConnectionSuccess = false;
                            mSendingLock.unlock();
                            mSetupConnectionCondition.open();
                            break;
                        // No exchange is pending, so the link is torn down without any callback.
                        case STATE_CONNECTED:

                            // Skips the teardown if the link has already been marked closed.
                            if (mOpenState == false)
                            {
                                if (D)
                                    Log.e(DEBUG_TAG, "already closed device");
                                mSendingLock.unlock();
                                break;
                            }

                            if (mSetupConnectionThread != null)
                            {
                                mSetupConnectionThread.cancel();
                                mSetupConnectionThread = null;
                            }

                            if (mExchangeThread != null)
                            {
                                mExchangeThread.cancel();
                                mExchangeThread = null;
                            }
                            // Clearing the handler stops other threads from posting; quit() ends
                            // this thread's loop once handleMessage returns.
                            mCtrlHandler = null;
                            mCtrlThread = null;
                            resetOpenVar();
                            getLooper().quit();
                            mSendingLock.unlock();
                            break;

                        // Same teardown as CONNECTED, followed by onError so the pending exchange
                        // learns of the disconnect.
                        case STATE_SENDING:
                            if (mOpenState == false)
                            {
                                if (D)
                                    Log.e(DEBUG_TAG, "already closed device");
                                mSendingLock.unlock();
                                break;
                            }

                            if (mSetupConnectionThread != null)
                            {
                                mSetupConnectionThread.cancel();
                                mSetupConnectionThread = null;
                            }

                            if (mExchangeThread != null)
                            {
                                mExchangeThread.cancel();
                                mExchangeThread = null;
                            }
                            mCtrlHandler = null;
                            mCtrlThread = null;
                            resetOpenVar();
                            getLooper().quit();
                            mSendingLock.unlock();
                            new Thread()
                            {
                                public void run()
                                {
                                    mCallback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED,
                                            ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
                                }
                            }.start();
                            break;

                        // Same teardown and onError as SENDING, for a link lost while waiting for
                        // the reply.
                        case STATE_RECVING:
                            if (mOpenState == false)
                            {
                                if (D)
                                    Log.e(DEBUG_TAG, "already closed device");
                                mSendingLock.unlock();
                                break;
                            }

                            if (mSetupConnectionThread != null)
                            {
                                mSetupConnectionThread.cancel();
                                mSetupConnectionThread = null;
                            }

                            if (mExchangeThread != null)
                            {
                                mExchangeThread.cancel();
                                mExchangeThread = null;
                            }
                            mCtrlHandler = null;
                            mCtrlThread = null;
                            resetOpenVar();
                            getLooper().quit();
                            mSendingLock.unlock();
                            new Thread()
                            {
                                public void run()
                                {
                                    mCallback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED,
                                            ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
                                }
                            }.start();
                            break;
                        }
                    }
                    else
                    {
                        // Any other code, such as a timeout or frame error, is wrapped in a
                        // ResultCode whose description comes from autoDespriction.
                        final ResultCode rs = new ResultCode(ResultCode.TRANS_ERROR_UNKNOWN,
                                ResultCode.TRANS_ERROR_UNKNOWN_MESSAGE);
                        rs.setCode(msg.arg1);
                        rs.autoDespriction(msg.arg1);

                        switch (getDeviceState())
                        {
                        case STATE_DISCONNECT:
                            mSendingLock.unlock();
                            break;
                        case STATE_CONNECTING:
                            mSendingLock.unlock();
                            break;
                        case STATE_CONNECTED:
                            mSendingLock.unlock();
                            break;
                        case STATE_SENDING:
                            mSendingLock.unlock();
                            break;
                        case STATE_RECVING:
                            // Only a pending exchange is told; the exchange ends and the link
                            // stays open, so the caller may call exchangeData again.
                            resetSendVar();
                            mSendingLock.unlock();
                            // A timeout goes to onTimeout; every other code goes to onError with
                            // its code and description.
                            if (msg.arg1 == ResultCode.TRANS_ERROR_TIMEOUT)
                            {
                                new Thread()
                                {
                                    public void run()
                                    {
                                        mCallback.onTimeout();
                                    }
                                }.start();
                            }
                            else
                            {
                                new Thread()
                                {
                                    public void run()
                                    {
                                        mCallback.onError(rs.getCode(), rs
                                                .getCodeDespriction());
                                    }
                                }.start();
                            }

                            break;
                        }

                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * Connects the client socket off the caller's thread, hands the socket to a new
     * ExchangeThread, and reports the result through mSetupConnectionSuccess and
     * mSetupConnectionCondition.
     */
    private class SetupConnectionThread extends Thread
    {
        private final BluetoothSocket mmSocket;

        public SetupConnectionThread(BluetoothDevice device)
        {
            BluetoothSocket tmp = null;

            try
            {
                tmp = device
                        .createRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID);
            }
            catch (IOException e)
            {
                Log.e(DEBUG_TAG, "create() failed", e);
            }

            // If socket creation threw, the field is left null.
            mmSocket = tmp;
        }

        public void run()
        {
            Log.i(DEBUG_TAG, "BEGIN ConnectThread ");
            // Always cancel discovery because it will slow down a connection
            mBtAdapter.cancelDiscovery();

            try
            {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
            }
            catch (IOException e)
            {
                Log.e(DEBUG_TAG, "connect failed!");
                // On failure this thread closes its own socket through the field and clears the
                // field before signalling.
                if(mSetupConnectionThread != null)
                {
                    mSetupConnectionThread.cancel();
                    mSetupConnectionThread = null;
                }
                // Result is written before the condition opens so openDevice reads it after
                // waking.
                mSetupConnectionSuccess = false;
                mSetupConnectionCondition.open();
                return;
            }

            Log.i(DEBUG_TAG, "connect ok");

            // Cleared on success: the socket now belongs to the ExchangeThread, which closes it in
            // its own cancel.
            mSetupConnectionThread = null;

            // An exchange thread left from an earlier link is closed before the new one takes its
            // place.
            if (mExchangeThread != null)
            {
                mExchangeThread.cancel();
                mExchangeThread = null;
            }

            mExchangeThread = new ExchangeThread(mmSocket);
            // 启动交换线程
            mExchangeThread.start();

            // The pause gives the exchange thread time to start polling before openDevice
            // continues.
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            mSetupConnectionSuccess = true;
            mSetupConnectionCondition.open();
        }

        public void cancel()
        {
            try
            {
                mmSocket.close();
            }
            catch (IOException e)
            {
                Log.e(DEBUG_TAG, "unable to close socket,socket during connection failure", e);
            }
        }
    }

    /**
     * Owns the connected socket. run polls the input stream and posts results to mCtrlHandler;
     * write is called from exchangeData's thread; cancel closes the socket from any thread.
     */
    private class ExchangeThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ExchangeThread(BluetoothSocket socket)
        {
            Log.d(DEBUG_TAG, "create ExchangeThread");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e)
            {
                Log.e(DEBUG_TAG, "temp sockets not created", e);
            }

            // If either stream getter throws, the fields that were not yet set stay null.
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run()
        {
            // The outer loop restarts polling after a frame error or timeout exception; only
            // IOException leaves it and ends the thread.
            while (true)
            {
                try
                {
                    while (true)
                    {
                        // Polls without sleeping. Example: mStartTime 10000 and mDataTimeout 1500
                        // give a timeout at the first check after 11500 ms; the flag is cleared
                        // first so it fires once, and continue returns to polling.
                        if (isTimeoutAvailable()
                                && (System.currentTimeMillis() - mStartTime) > mDataTimeout)
                        {
                            setTimeoutAvailable(false);
                            // 消息通知 接收数据的异常；
                            if (mCtrlHandler != null)
                            {
                                Message updateMessage = mCtrlHandler.obtainMessage();
                                updateMessage.arg1 = ResultCode.TRANS_ERROR_TIMEOUT;
                                updateMessage.obj = null;
                                updateMessage.sendToTarget();
                            }
                            continue;
                        }

                        // Only when at least one byte is buffered does it hand the stream and
                        // current window to unpack, which returns a ResponseData or throws one of
                        // the exceptions handled below.
                        if (this.mmInStream.available() > 0)
                        {
                            ResponseData resdata = HaierComposPacket.unpack(this.mmInStream,
                                    mDataTimeout);
                            // Disarm after a frame so the polling check cannot also report a
                            // timeout for an exchange already answered.
                            setTimeoutAvailable(false);
                            if (mCtrlHandler != null)
                            {
                                Message updateMessage = mCtrlHandler.obtainMessage();
                                updateMessage.arg1 = ResultCode.TRANS_SUCCESS;
                                updateMessage.obj = resdata;
                                updateMessage.sendToTarget();
                            }
                        }
                    }
                }
                catch (PacketException ex)
                {
                    // A bad frame is reported as a frame format error and polling resumes.
                    Log.e(DEBUG_TAG, ex.toString());
                    setTimeoutAvailable(false);
                    if (mCtrlHandler != null)
                    {
                        Message updateMessage = mCtrlHandler.obtainMessage();
                        updateMessage.arg1 = ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT;
                        updateMessage.obj = null;
                        updateMessage.sendToTarget();
                    }
                }
                catch (TimeoutException e)
                {
                    // A timeout inside unpack is reported the same way as a polling timeout.
                    setTimeoutAvailable(false);
                    if (mCtrlHandler != null)
                    {
                        Message updateMessage = mCtrlHandler.obtainMessage();
                        updateMessage.arg1 = ResultCode.TRANS_ERROR_TIMEOUT;
                        updateMessage.obj = null;
                        updateMessage.sendToTarget();
                    }
                }
                catch (IOException e)
                {
                    // A stream failure is taken as a lost link: it is reported as a disconnect and
                    // the loop ends.
                    Log.e(DEBUG_TAG, "disconnected", e);
                    setTimeoutAvailable(false);
                    if (mCtrlHandler != null)
                    {
                        Message updateMessage = mCtrlHandler.obtainMessage();
                        updateMessage.arg1 = ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED;
                        updateMessage.obj = null;
                        updateMessage.sendToTarget();
                    }
                    break;
                }
            }
            // mExchangeThread stays set: the teardown of message 20 (or closeResource) cancels and
            // clears it, so exchangeData meanwhile fails its write, and a newer connection's thread
            // is never cleared here.
        }

        /**
         * Runs on the caller's thread while exchangeData holds the lock; an IOException is not
         * thrown on but posted as a disconnect message, handled after the lock is released.
         */
        public void write(byte[] buffer)
        {
            try
            {
                mmOutStream.write(buffer);
            }
            catch (IOException e)
            {
                Log.e(DEBUG_TAG, "Exception during write", e);
                if (mCtrlHandler != null)
                {
                    Message updateMessage = mCtrlHandler.obtainMessage();
                    updateMessage.arg1 = ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED;
                    updateMessage.obj = null;
                    updateMessage.sendToTarget();
                }
            }
        }

        /**
         * Closing the socket from another thread makes the blocked stream calls in run throw
         * IOException, which ends its loop.
         */
        public void cancel()
        {
            try
            {
                mmSocket.close();
            }
            catch (IOException e)
            {
                Log.e(DEBUG_TAG, "close() of connect socket failed", e);
            }
        }
    }
}
