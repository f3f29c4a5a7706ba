/*
 * Runs one token operation inside an Android activity. It reads the call handle, backend name,
 * timeout, operation metadata, settings, data and PIN from the launching intent, then waits for a
 * device. It calls the chosen backend's static request method by reflection and sends the receipt
 * body back through Utility.SendReceipt. RunOperation sets m_startOperation, and StartOperation
 * posts each step 300 ms later on the main looper. EndOperation shows the result and finishes the
 * activity 500 ms later, except that device-error or device-removed codes return the screen to
 * waiting. Timeouts, the cancel button and Back all end through EndOperationError, while the
 * lifecycle methods set up, feed NFC intents to and release the RtTransport.
 */
package com.e1c.edms;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKR_DEVICE_ERROR;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKR_DEVICE_REMOVED;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.e1c.edmsrutoken.Ralvitor;
import com.e1c.edmsrutoken.RalvitorMockAsync;
import com.e1c.player.PException;
import com.e1c.player.PLogger;

import java.util.Date;

import org.json.JSONObject;

import ru.ralvitor.rtpcscbridge.RtPcscBridge;
import ru.ralvitor.rttransport.RtTransport;

public class RalviTorLifeCycle extends Activity implements View.OnClickListener {
	/**
	 * Handle from the "callobj" extra, passed to every backend request and to Utility.SendReceipt;
	 * it stays 0 when the extra is absent.
	 */
	protected long m_CallObject = 0;
	private RtTransport m_rtTransport;
	private boolean m_isNFC = false;
	/**
	 * True from RunOperation's dispatch until CheckOperation clears it. The onCreate timeout fires
	 * its error only while it is false, and receipts are sent only while it is true.
	 */
	private boolean m_startOperation = false;
	private String m_implementation;
	private long m_timeOut;
	/**
	 * Absolute deadline in epoch milliseconds, fixed once in onCreate and checked by
	 * CheckOperation.
	 */
	private long m_timeEnd;
	private String m_jOpMetadata;
	private String m_jSettings;
	private String m_tokenLabel = "";
	/**
	 * Class whose static request* methods are invoked by reflection; it stays null for an
	 * unrecognised implementation name, which RunOperation reports as code 1.
	 */
	private Class<?> m_performer = null;
	private byte[] m_dataByte;
	private String m_sdata;
	private String m_pincode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PLogger.write("RalviTorLifeCycle::onCreate ");

		Intent intent = getIntent();

		m_CallObject = intent.getLongExtra("callobj", 0);
		m_implementation	= intent.getStringExtra("implementation");
		// The timeout is in seconds, so the default of 10 gives a deadline 10000 ms after
		// creation.
		m_timeOut			= intent.getLongExtra("timeout",			10);
		m_timeEnd = new Date().getTime() + m_timeOut * 1000;

		m_jOpMetadata = intent.getStringExtra("opMetadata");
		m_jSettings   = intent.getStringExtra("settings");

		m_dataByte = intent.getByteArrayExtra("data");
		m_sdata = intent.getStringExtra("sdata");
		m_pincode = intent.getStringExtra("pincode");

		// ExistNFC also stores its result in m_isNFC, which onResume, onPause and onNewIntent read
		// later.
		PLogger.write("RalviTorLifeCycle::RtPcscBridge.isNFC " + ExistNFC());

		// The layout must be set before SetTokenLabel and SetMessage look up their views.
		FillForm();

		SetTokenLabel("");
		SetMessage("Ожидается подключение устройства", 0);

		PLogger.write("RtPcscBridge.setAppContext " + RtPcscBridge.setAppContext(getApplication()));

		if (m_implementation.equals(Ralvitor.BACKEND_NAME)) {
			m_performer = Ralvitor.class;

		} else if (m_implementation.equals(RalvitorMockAsync.BACKEND_NAME)) {
			m_performer = RalvitorMockAsync.class;

			// The mock backend has no device to wait for, so after 1000 ms it fakes a connected
			// token and starts the operation directly.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					SetTokenLabel("TestToken");
					RunOperation();
				}
			}, 1000);
		}

		// One-shot wait limit. If RunOperation has not set m_startOperation by now, the activity
		// ends with code 99; once an operation is under way, only CheckOperation enforces the
		// deadline.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (m_startOperation == false  && !isFinishing()) {
					EndOperationError("Время ожидания истекло", 99);
				}
			}
		}, m_timeOut * 1000);
	}

	/**
	 * Stores the label and shows it as "Подключено: <label>", or clears the text when the label is
	 * empty.
	 */
	public void SetTokenLabel(String label)
	{
		PLogger.write("SetTokenLabel: ");

		m_tokenLabel = label;

		if (!m_tokenLabel.isEmpty()) {
			label = "Подключено: " + m_tokenLabel;
		} else {
			label = "";
		}

		TextView i = findViewById(R.id.label);
		i.setText(label);

	}

	/**
	 * Sets the status text and picks the animation: 0 waiting, 1 working, 2 success (drawable
	 * state_3), 3 error (drawable state_2). Any other state leaves the image unchanged.
	 */
	public void SetMessage(String text, int state)
	{
		PLogger.write("SetMessage: " + text + ":" + state);

		TextView i = findViewById(R.id.conentoperation);
		i.setText(text);

		GifView v  = findViewById(R.id.imageview);
		if (state == 0) {
			v.setGIFResource(R.drawable.state_0);

		} else if (state == 1) {
			v.setGIFResource(R.drawable.state_1);

		} else if (state == 2) {
			v.setGIFResource(R.drawable.state_3);

		} else if (state == 3) {
			v.setGIFResource(R.drawable.state_2);
		}
	}

	/**
	 * Shows the text with the working animation, then runs the action 300 ms later on the main
	 * looper. The action is dropped if the activity is already finishing.
	 */
	public void StartOperation(String text, Runnable action) {
		PLogger.write("SetMessage: " + text + ":" + action);

		SetMessage(text, 1);

		if (!isFinishing()) {
			new Handler(Looper.getMainLooper()).postDelayed(action, 300);
		}

	}

	/**
	 * Called after a device error so the operation can start again. Clearing the flag stops the
	 * running step from sending a receipt, and past m_timeEnd the whole operation ends with code
	 * 99.
	 */
	public void CheckOperation() {
		PLogger.write("CheckOperation ");

		m_startOperation = false;

		if (new Date().getTime() > m_timeEnd) {
			EndOperationError("Время операции истекло", 99);
		}
	}

	/**
	 * Maps a backend result to one of three outcomes: success, back to waiting for a device, or
	 * failure with the exception text.
	 */
	private void EndOperation(PException exception) {
		PLogger.write("EndOperation: ");

		// Code 0, or the -1 that the backends' sync methods keep on success, means success with no
		// error text.
		if (exception.getCode() == 0 || exception.getCode() == -1) {
			EndOperation("", "");

		} else if (exception.getCode() == CKR_DEVICE_ERROR || exception.getCode() == CKR_DEVICE_REMOVED) {
			CheckOperation();

			SetTokenLabel("");
			SetMessage("Ожидается подключение устройства", 0);

		} else {
			EndOperation(exception.getMessage(), "Ошибка во время выполнения операции");
		}
	}

	/**
	 * The data argument is only logged. An empty message means success and the default text; any
	 * other message is shown as an error, and both paths finish the activity 500 ms later.
	 */
	private void EndOperation(String data, String message) {
		PLogger.write("SetMessage: " + data + ":" + message);

		if (message.isEmpty()) {
			message = "Операция завершена";
			SetMessage(message, 2);

		} else {
			SetMessage(message, 3);

		}

		if (!isFinishing()) {
			new Handler(Looper.getMainLooper()).postDelayed(()-> finish(), 500);
		}
	}

	/**
	 * A code of 0 or -1 here would be treated as success, because EndOperation(PException) checks
	 * those codes first.
	 */
	public void EndOperationError(String message, long code) {
		PLogger.write("EndOperationError: ");

		EndOperation(new PException(code, message));
	}

	public void RunOperation() {
		PLogger.write("RunOperation: ");

		try {
			if (m_performer == null)
				throw new PException(1, "Unknown implementation " + m_implementation);

			// Both keys are read with getString, so a missing "operationId" throws a JSONException
			// and ends in the error path, even though its value is unused.
			JSONObject jmetadata = new JSONObject(m_jOpMetadata);
			String operation   = jmetadata.getString("operation");
			jmetadata.getString("operationId");

			// Set before any step is posted, so the onCreate timeout no longer fires once dispatch
			// has begun.
			m_startOperation = true;

			// The backend method for each operation is looked up by reflection on m_performer
			if ("SlotsList".equals(operation)) {
				StartOperation("Выполняется чтение списка слотов", ()-> {
					PLogger.write("RunOperation: " + operation);

					Receipt receipt = new Receipt();
					try {
						receipt = (Receipt) m_performer.getMethod("requestSlotList", Activity.class, long.class, String.class, String.class).invoke(null, this, m_CallObject, m_jOpMetadata, m_jSettings);

						// m_startOperation may have been cleared by CheckOperation while the
						// request ran; in that case no receipt is sent.
						if (m_startOperation) {
							Utility.SendReceipt(m_CallObject, receipt.body);
						}

					}catch (Throwable e) {
						// Exceptions thrown inside the backend arrive wrapped in
						// InvocationTargetException, so this text is the wrapper's toString rather
						// than the backend's own message.
						receipt.exception = new PException(1, e + "");
					}

					EndOperation(receipt.exception);
				});

			} else if ("Information".equals(operation)) {
				StartOperation("Выполняется получение информации", ()-> {
					PLogger.write("RunOperation: " + operation);

					Receipt receipt = new Receipt();
					try {
						receipt = (Receipt) m_performer.getMethod("requestInformation",Activity.class, long.class, String.class, String.class).invoke(null, this, m_CallObject, m_jOpMetadata, m_jSettings);

						if (m_startOperation) {
							Utility.SendReceipt(m_CallObject, receipt.body);
						}

					}catch (Throwable e) {
						receipt.exception = new PException(1, e + "");
					}

					EndOperation(receipt.exception);
				});

			} else if ("CertificatesList".equals(operation)) {
				StartOperation("Выполняется чтение списка сертификатов", ()-> {
					PLogger.write("RunOperation: " + operation);

					Receipt receipt = new Receipt();
					try {
						receipt = (Receipt) m_performer.getMethod("requestCertificatesList",Activity.class, long.class, String.class, String.class).invoke(null, this, m_CallObject, m_jOpMetadata, m_jSettings);

						if (m_startOperation) {
							Utility.SendReceipt(m_CallObject, receipt.body);
						}

					}catch (Throwable e) {
						receipt.exception = new PException(1, e + "");
					}

					EndOperation(receipt.exception);
				});

			} else if ("Sign".equals(operation)) {
				StartOperation("Выполняется подписание", ()-> {
					PLogger.write("RunOperation: " + operation);

					Receipt receipt = new Receipt();
					try {
						receipt = (Receipt) m_performer.getMethod("requestSign", Activity.class, long.class, String.class, String.class, String.class, byte[].class).invoke(null, this, m_CallObject, m_jOpMetadata, m_jSettings, m_pincode, m_dataByte);

						if (m_startOperation) {
							Utility.SendReceipt(m_CallObject, receipt.body);
						}

					}catch (Throwable e) {
						receipt.exception = new PException(1, e + "");
					}

					EndOperation(receipt.exception);
				});

			} else if ("VerifySign".equals(operation)) {
				StartOperation("Выполняется проверка подписи", ()-> {
					PLogger.write("RunOperation: " + operation);

					Receipt receipt = new Receipt();
					try {
						receipt = (Receipt) m_performer.getMethod("requestVerifySign", Activity.class, long.class, String.class, String.class, String.class, byte[].class, String.class).invoke(null, this, m_CallObject, m_jOpMetadata, m_jSettings, m_sdata, m_dataByte, m_pincode);

						if (m_startOperation) {
							Utility.SendReceipt(m_CallObject, receipt.body);
						}

					}catch (Throwable e) {
						receipt.exception = new PException(1, e + "");
					}

					EndOperation(receipt.exception);
				});

			} else if ("Encrypt".equals(operation)) {
				StartOperation("Выполняется шифрование", ()-> {
					PLogger.write("RunOperation: " + operation);

					Receipt receipt = new Receipt();
					try {
						receipt = (Receipt) m_performer.getMethod("requestEncrypt", Activity.class, long.class, String.class, String.class, String.class, byte[].class).invoke(null, this, m_CallObject, m_jOpMetadata, m_jSettings, m_pincode, m_dataByte);

						if (m_startOperation) {
							Utility.SendReceipt(m_CallObject, receipt.body);
						}

					}catch (Throwable e) {
						receipt.exception = new PException(1, e + "");
					}

					EndOperation(receipt.exception);
				});
			} else if ("Decrypt".equals(operation)) {
				StartOperation("Выполняется дешифрование", ()-> {
					PLogger.write("RunOperation: " + operation);

					Receipt receipt = new Receipt();
					try {
						receipt = (Receipt) m_performer.getMethod("requestDecrypt", Activity.class, long.class, String.class, String.class, String.class, String.class).invoke(null, this, m_CallObject, m_jOpMetadata, m_jSettings, m_sdata, m_pincode);

						if (m_startOperation) {
							Utility.SendReceipt(m_CallObject, receipt.body);
						}

					}catch (Throwable e) {
						receipt.exception = new PException(1, e + "");
					}

					EndOperation(receipt.exception);
				});

			} else if ("CheckCertificates".equals(operation)) {
				StartOperation("Выполняется проверка сертификатов", ()-> {
					PLogger.write("RunOperation: " + operation);

					Receipt receipt = new Receipt();
					try {
						receipt = (Receipt) m_performer.getMethod("requestCheckCertificates", Activity.class, long.class, String.class, String.class).invoke(null, this, m_CallObject, m_jOpMetadata, m_jSettings);

						if (m_startOperation) {
							Utility.SendReceipt(m_CallObject, receipt.body);
						}

					}catch (Throwable e) {
						receipt.exception = new PException(1, e + "");
					}

					EndOperation(receipt.exception);
				});

			} else {
				// Unrecognised operation names still go through StartOperation, so the user sees
				// the message before the activity ends with code 2.
				StartOperation("Операция не поддерживается", ()-> {
					PLogger.write("RunOperation: " + operation);

					EndOperation(new PException(2, "Операция не поддерживается"));
				});
			}

		} catch (PException exception) {
			PLogger.write("RunOperation: " + exception);

			StartOperation("Ошибка во время выполнения операции", ()-> { EndOperation(exception); });

		} catch (Throwable e) {
			PLogger.write("RunOperation: " + e);

			StartOperation("Ошибка во время выполнения операции", ()-> { EndOperation(new PException(1, e + "")); });
		}
	}

	@Override
	protected void onStart() {
		PLogger.write("onStart ");
		super.onStart();

		// The transport is fetched and initialized on every start, and the observer is registered
		// with this activity so it can react to readers.
		m_rtTransport = RtPcscBridge.getTransport();

		PLogger.write("rtTransport.initialize " + m_rtTransport.initialize(getApplicationContext()));

		ObserverCycle observerCycle    = new ObserverCycle(this);
		PLogger.write("rtTransport.addPcscReaderObserver " + m_rtTransport.addPcscReaderObserver(observerCycle));

	}

	@Override
	protected void onResume() {
		PLogger.write("onResume ");
		super.onResume();

		// Foreground dispatch is enabled only while resumed, so NFC tag intents reach onNewIntent
		// instead of another app.
		if (m_isNFC) {
			PLogger.write("rtTransport.enableNfcForegroundDispatch " + m_rtTransport.enableNfcForegroundDispatch(this));
		}

	}

	@Override
	protected void onPause() {
		PLogger.write("onPause ");
		super.onPause();

		if (m_isNFC) {
			PLogger.write("rtTransport.disableNfcForegroundDispatch " + m_rtTransport.disableNfcForegroundDispatch(this));
		}
	}

	@Override
	protected void onDestroy() {
		PLogger.write("onPause ");
		super.onDestroy();

		// Releases the transport that onStart initialized.
		PLogger.write("rtTransport.finalize " + m_rtTransport.finalize(getApplicationContext()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		PLogger.write("onNewIntent ");
		super.onNewIntent(intent);

		// Tag intents from foreground dispatch are handed to the transport, which then handles the
		// NFC device.
		if (m_isNFC) {
			PLogger.write("rtTransport.handleNfcIntent " + m_rtTransport.handleNfcIntent(intent));
		}

	}

	@Override
	public void onClick(View v) {
		PLogger.write("onClick ");

		// The cancel button registered in FillForm ends the operation as dismissed by the user.
		EndOperationError("Пользователь отменил операцию", Error.UserDismissOperation.code());
	}

	@Override
	public void onBackPressed() {
		PLogger.write("onBackPressed ");

		// Back cancels the operation the same way instead of closing the activity at once;
		// finishing follows through EndOperation.
		EndOperationError("Пользователь отменил операцию", Error.UserDismissOperation.code());
	}

	/**
	 * Returns false only when the device has no NFC adapter. A present but disabled adapter still
	 * counts as available.
	 */
	private boolean ExistNFC() {
		PLogger.write("ExistNFC");

		boolean result = true;
		NfcAdapter adapter = ((NfcManager) getApplicationContext().getSystemService(NFC_SERVICE)).getDefaultAdapter();

		if (adapter == null) {
			PLogger.write("ExistNFC: there is no adapter");
			result = false;

		} else if (adapter.isEnabled()) {
			PLogger.write("ExistNFC: adapter is present and is enabled");
			result = true;

		} else {
			PLogger.write("ExistNFC: adapter is present and need to be enabled by user");
			result = true;
		}

		m_isNFC = result;
		return result;
	}

	private void FillForm() {
		PLogger.write("FillForm");

		setContentView(R.layout.rt_bottomsheet);
		// Stops a touch outside the window from closing the activity without going through
		// EndOperation.
		setFinishOnTouchOutside(false);

		(findViewById(R.id.imageButton3)).setOnClickListener(this);

		View btn = findViewById(R.id.view);
		btn.setBackgroundColor(Color.parseColor("#64646464"));
	}

}
