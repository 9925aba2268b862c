/*
 * Handles an app launch URI. handleUri splits the text after "://" into an action and a query,
 * whose keys are lowercased into a table, and routes the action to offline activation, online
 * activation, the secure channel, or an application chosen by its action text. For
 * app2app_secure_channel, the query carries success, error and cancel URLs plus a message.
 * parseCallbacks stores these in the shared singleton, and showSecureChannel, sendOtp, cancel and
 * reportError read them later, so parseCallbacks must succeed first. After callbacks are parsed, a
 * FlowException is reported by redirecting to the error URL with a numeric ErrorCode; before that,
 * it is shown as a Failure screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class AutoLaunchHandler
{
	/**
	 * Created lazily by getInstance; it carries the callback fields from parseCallbacks to the
	 * later callback methods.
	 */
	private static AutoLaunchHandler instance;
	/**
	 * The three URLs are set by parseCallbacks, then percent-decoded and prefix-checked; they stay
	 * null until it runs, so the redirect methods require it to have run.
	 */
	private String successUrl;
	private String errorUrl;
	private String cancelUrl;
	/**
	 * Passed unchanged to SecureChannelStep.beginTransaction by showSecureChannel.
	 */
	private String secureMessage;

	public static void handleUri(String appUri)
	{
		// Decides at the catch whether an error goes to the error URL or to a Failure screen.
		boolean hasCallbacks = false;
		String action = null;
		Hashtable params = null;
		FlowException error = null;
		try
		{
			// A failed integrity check is held rather than thrown, so that secure-channel
			// callbacks are parsed first and the error can be sent to the error URL.
			FlowManager.getInstance().verifyIntegrity();
		} catch (FlowException ex)
		{
			error = ex;
		}
		try
		{
			int paramStart = appUri.indexOf("://") + 3;
			String params_ = appUri.substring(paramStart);
			String[] kv = ActivationHelper.splitText(params_, "?");
			if (kv.length > 1)
			{
				action = kv[0];
				params_ = kv[1];
				params = new Hashtable();
				String[] parts = ActivationHelper.splitText(params_, "&");
				for (int i = 0; i < parts.length; i++)
				{
					// A pair that does not split into exactly two parts is skipped; keys are
					// lowercased and values kept as written.
					String[] keyVal = ActivationHelper.splitText(parts[i], "=");
					if (keyVal.length == 2)
					{
						params.put(keyVal[0].toLowerCase(), keyVal[1]);
					}
				}
			} else if (kv.length == 1)
			{
				// Without a query, params stays null; the activation branches test for this and
				// submit empty requests.
				action = kv[0];
			}
			if ("app2app_secure_channel".equals(action.toLowerCase()))
			{
				// a link without a query has no callbacks: parseCallbacks refuses the empty table
				AutoLaunchHandler.getInstance().parseCallbacks(params == null ? new Hashtable() : params);
				// Set only after parseCallbacks returns, so a rejected callback set is shown as a
				// Failure because there is no usable error URL.
				hasCallbacks = true;
			}
			if (error != null)
			{
				// The held integrity error is thrown now, after hasCallbacks is known, so the
				// catch can route it to the error URL.
				throw error;
			}
			boolean activationRequested = "offlineactivation"
					.equals(action.toLowerCase());
			boolean unlockRequested = "onlineactivation".equals(action.toLowerCase());
			// With multi-device activation, both activation actions are refused with
			// AutoLaunchError.
			if (ActivationHelper.hasMultiDeviceActivation() && (activationRequested
					|| unlockRequested))
			{
				throw new FlowException("AutoLaunchError",
						FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
								.getText());
			}
			// With the EULA enabled but not yet accepted (device store off), input 18 is sent
			// instead of continuing.
			if (FlowManager.getActiveFlow().getTransactions().isEnabled()
					&& !StorageManager.getInstance().getDeviceStore().isEnabled())
			{
				FlowManager.getInstance().handleInput(18);
				return;
			}
			if (ActivationHelper.isNullOrEmpty(action))
			{
				FlowManager.getInstance().handleInput(18);
				return;
			}
			if (activationRequested)
			{
				if (!ActivationHelper.hasOfflineActivation())
				{
					throw new FlowException("AutoLaunchError",
							FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
									.getText());
				}
				// If an instance is already activated and instance selection is off, a second
				// activation is refused.
				if (ActivationHelper.hasActivatedInstance() && !ActivationHelper.isInstanceSelectionEnabled())
				{
					throw new FlowException("AutoLaunchError",
							FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
									.getText());
				}
				// Offline activation without a query submits a request with every field null.
				if (params == null)
				{
					FlowManager.getInstance()
							.setCurrentState(new LoginRequest(FlowManager.getInstance().getUi()));
					((LoginRequest) FlowManager.getInstance().getCurrentState()).submit(null, null, null,
							null, null);
				} else
				{
					String serial = (String) params.get("serialnumber");
					// A serial must be digits only, with at most 7 characters: "1234567" passes,
					// while "12345678" and "12a" throw; an absent or empty serial is not checked.
					if (!ActivationHelper.isNullOrEmpty(serial)
							&& (!ActivationHelper.isDigits(serial) || serial.length() > 7))
					{
						throw new FlowException("AutoLaunchError",
								FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
										.getText());
					}
					String activationCode = (String) params.get("activationcode");
					ActivationKey activationKey = StorageManager.getCurrentDevice();
					// The activation code must be hex when the key is enabled and digits
					// otherwise, and within the activation code length. The "erc" check below
					// uses the same format rules with a limit of 91.
					if (!ActivationHelper.isNullOrEmpty(activationCode)
							&& ((activationKey.isEnabled()
							&& !ActivationHelper.isHexString(activationCode))
							|| (!activationKey.isEnabled()
							&& !ActivationHelper.isDigits(activationCode))
							|| activationCode.length() > ActivationHelper.currentActivationCodeLength()))
					{
						throw new FlowException("AutoLaunchError",
								FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
										.getText());
					}
					String errorCode = (String) params.get("erc");
					if (!ActivationHelper.isNullOrEmpty(errorCode)
							&& ((activationKey.isEnabled() && !ActivationHelper.isHexString(errorCode))
							|| (!activationKey.isEnabled()
							&& !ActivationHelper.isDigits(errorCode))
							|| errorCode.length() > 91))
					{
						throw new FlowException("AutoLaunchError",
								FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
										.getText());
					}
					// The user id must pass isAlphanumericBytes and have at most 40 characters.
					String userId = (String) params.get("userid");
					if (!ActivationHelper.isNullOrEmpty(userId)
							&& (!ActivationHelper.isAlphanumericBytes(userId) || userId.length() > 40))
					{
						throw new FlowException("AutoLaunchError",
								FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
										.getText());
					}
					// The challenge is checked only with post-activation enabled and a challenge
					// needed; its limit is the first max length of the key entry for the token
					// derivation's crypto-app index.
					String userName = (String) params.get("challenge");
					if (!ActivationHelper.isNullOrEmpty(userName)
							&& ActivationHelper.isPostActivationEnabled()
							&& ActivationHelper.needsChallenge() && (!ActivationHelper.isAlphanumericBytes(userName)
							|| userName.length() > activationKey
							.findEntry(
									FlowManager.getActiveFlow().getTokenDerivation()
											.getCryptoAppIndex())
							.getMaxLengths()[0]))
					{
						throw new FlowException("AutoLaunchError",
								FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
										.getText());
					}
					// LoginRequest is made the current state before submit, which then receives
					// the validated values, any of which may be null.
					FlowManager.getInstance()
							.setCurrentState(new LoginRequest(FlowManager.getInstance().getUi()));
					((LoginRequest) FlowManager.getInstance().getCurrentState()).submit(serial,
							activationCode, errorCode, userId, userName);
				}
			} else if (unlockRequested)
			{
				if (!ActivationHelper.hasOnlineActivation())
				{
					throw new FlowException("AutoLaunchError",
							FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
									.getText());
				}
				if (ActivationHelper.hasActivatedInstance() && !ActivationHelper.isInstanceSelectionEnabled())
				{
					throw new FlowException("AutoLaunchError",
							FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
									.getText());
				}
				if (params == null)
				{
					FlowManager.getInstance()
							.setCurrentState(new LoginRequest(FlowManager.getInstance().getUi()));
					((LoginRequest) FlowManager.getInstance().getCurrentState()).submit(null, null,
							null);
				} else
				{
					// identifier, authorizationcode and activationpassword each follow the same
					// rule: alphanumeric bytes, at most 40 characters, skipped when absent.
					String loginId = (String) params.get("identifier");
					if (!ActivationHelper.isNullOrEmpty(loginId)
							&& (!ActivationHelper.isAlphanumericBytes(loginId)
							|| loginId.length() > 40))
					{
						throw new FlowException("AutoLaunchError",
								FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
										.getText());
					}
					String transactionId = (String) params.get("authorizationcode");
					if (!ActivationHelper.isNullOrEmpty(transactionId)
							&& (!ActivationHelper.isAlphanumericBytes(transactionId)
							|| transactionId.length() > 40))
					{
						throw new FlowException("AutoLaunchError",
								FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
										.getText());
					}
					String signedData = (String) params.get("activationpassword");
					if (!ActivationHelper.isNullOrEmpty(signedData)
							&& (!ActivationHelper.isAlphanumericBytes(signedData)
							|| signedData.length() > 40))
					{
						throw new FlowException("AutoLaunchError",
								FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
										.getText());
					}
					FlowManager.getInstance()
							.setCurrentState(new LoginRequest(FlowManager.getInstance().getUi()));
					((LoginRequest) FlowManager.getInstance().getCurrentState()).submit(loginId,
							transactionId, signedData);
				}
			} else
			{
				// Any other action opens the secure channel if callbacks were parsed; otherwise it
				// is matched against the configured applications.
				if (hasCallbacks)
				{
					AutoLaunchHandler.getInstance().showSecureChannel();
				} else
				{
					redirectToDevice(action, params);
				}
			}
		} catch (FlowException ex)
		{
			if (hasCallbacks)
			{
				// With callbacks, the error becomes an ErrorCode redirect instead of a screen.
				AutoLaunchHandler.getInstance().reportError(ex);
			} else
			{
				FlowManager.getInstance().getUi().show(new Failure(ex));
			}
		}
	}

	private AutoLaunchHandler()
	{
	}

	public static AutoLaunchHandler getInstance()
	{
		// Creates the single instance on the first call; later calls return it.
		if (instance == null)
		{
			instance = new AutoLaunchHandler();
		}
		return instance;
	}

	/**
	 * All four values must be non-empty, and each decoded URL must match an allowed prefix. The
	 * fields are assigned before validation, so a rejected call leaves them partly set. Any
	 * Throwable, including FlowException, is rethrown unchecked, so the method declares nothing.
	 */
	public final void parseCallbacks(Hashtable s)
	{
		try
		{
			successUrl = (String) s.get("x-success");
			errorUrl = (String) s.get("x-error");
			cancelUrl = (String) s.get("x-cancel");
			secureMessage = (String) s.get("secure_message");
			if (ActivationHelper.isNullOrEmpty(successUrl)
					|| ActivationHelper.isNullOrEmpty(errorUrl)
					|| ActivationHelper.isNullOrEmpty(cancelUrl)
					|| ActivationHelper.isNullOrEmpty(secureMessage))
			{
				throw new FlowException("AutoLaunchError",
						FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
								.getText());
			}
			// Only the URLs are decoded; secure_message is stored as received.
			successUrl = decodeUrl(successUrl);
			errorUrl = decodeUrl(errorUrl);
			cancelUrl = decodeUrl(cancelUrl);
			if (!isAllowedUrl(successUrl) || !isAllowedUrl(errorUrl)
					|| !isAllowedUrl(cancelUrl))
			{
				throw new FlowException("AutoLaunchError",
						FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
								.getText());
			}
		} catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public final void showSecureChannel()
	{
		// Error 2 covers a missing multi-device activation or a group index of -1; error 4 covers
		// the case with no activated instance.
		if (!ActivationHelper.hasMultiDeviceActivation())
		{
			redirectWithError(2);
			return;
		}
		if (FlowManager.getActiveFlow().getApplications().getGroupIndex() == -1)
		{
			redirectWithError(2);
			return;
		}
		if (!ActivationHelper.hasActivatedInstance())
		{
			redirectWithError(4);
			return;
		}
		// the secure channel step handles the message
		SecureChannelStep form = new SecureChannelStep(FlowManager.getInstance().getUi());
		// The step becomes the current state before beginTransaction runs.
		FlowManager.getInstance().setCurrentState(form);
		form.beginTransaction(secureMessage);
	}

	public final void sendOtp(String otp)
	{
		HttpRequest request = new HttpRequest();
		request.setUrl(successUrl);
		// The OTP is given to setRequestParam under the name "%_OTP_%" on a request aimed at the
		// success URL.
		ActivationHelper.setRequestParam(request, "%_OTP_%", otp);
		sendRequest(request);
	}

	public final void cancel()
	{
		redirect(cancelUrl);
	}

	public final void reportError(FlowException ex)
	{
		String code = ex.getErrorCode();
		// Maps error codes to redirect numbers: for example, "ApplicationLocked" gives 8, and an
		// unlisted code gives 1.
		int id = "RootDetection".equals(code) ? 3
				: ("TransactionMessageImageNotValid".equals(code)
				|| "TransactionMessageNotValid".equals(code)) ? 5
				: "TransactionMessageLicenseIncorrect".equals(code) ? 6
				: "TransactionMessageSignatureNotValid".equals(code) ? 7
				: "ApplicationLocked".equals(code) ? 8 : ("SVModified".equals(code)
				|| "TransactionMessageCryptoApplicationIndexIncorrect".equals(code)) ? 2
				: 1;// Generic
		redirectWithError(id);
	}

	private void redirectWithError(int code)
	{
		StringBuffer error = new StringBuffer(errorUrl);
		// An error URL without "?" gets "?ErrorCode=5" appended for code 5; one that already has a
		// query gets "&ErrorCode=5".
		if (errorUrl.indexOf("?") == -1)
		{
			error.append('?');
		} else
		{
			error.append('&');
		}
		redirect(error.append("ErrorCode=").append(code).toString());
	}

	private void redirect(String url)
	{
		HttpRequest request = new HttpRequest();
		request.setUrl(url);
		sendRequest(request);
	}

	private static void sendRequest(HttpRequest request)
	{
		try
		{
			// A FlowException from prepareRequest is shown as a Failure here and not passed back,
			// so redirect callers never see it.
			FlowManager.getInstance().prepareRequest(request);
		} catch (FlowException ex)
		{
			FlowManager.getInstance().getUi().show(new Failure(ex));
		}
	}

	private static String decodeUrl(String s)
	{
		s = ActivationHelper.urlDecode(s);
		if (s.indexOf("%3A%2F%2F") != -1)
		{
			s = ActivationHelper.urlDecode(s);
		}
		return s;
	}

	private static boolean isAllowedUrl(String url)
	{
		boolean success = false;
		// The allowed prefixes are the URLs of the active flow's attempt requests; an empty list
		// allows no URL.
		Vector urls = FlowManager.getActiveFlow().getDevice().getAttempts();
		for (int i = 0; i < urls.size(); i++)
		{
			HttpRequest request = (HttpRequest) urls.elementAt(i);
			if (matchesPrefix(url, request.getUrl()))
			{
				success = true;
				break;
			}
		}
		return success;
	}

	/**
	 * Accepts url only if prefix ends at a boundary. With prefix "cb", "cb/done" passes because
	 * '/' follows, while "cbx" fails. A prefix ending in one of / ? # & = : accepts any
	 * continuation, and an empty prefix matches every URL.
	 */
	private static boolean matchesPrefix(String url, String prefix)
	{
		if (!url.startsWith(prefix))
		{
			return false;
		}
		if (prefix.length() == 0 || url.length() == prefix.length())
		{
			return true;
		}
		if ("/?#&=:".indexOf(prefix.charAt(prefix.length() - 1)) != -1)
		{
			return true;
		}
		return "/?#".indexOf(url.charAt(prefix.length())) != -1;
	}

	private static void redirectToDevice(String action, Hashtable params) throws FlowException
	{
		// remove takes serialnumber out of the caller's table, so later parameter lookups do not
		// see it.
		String serial = params != null ? (String) params.remove("serialnumber") : null;
		if (ActivationHelper.isNullOrEmpty(serial) && ActivationHelper.isInstanceSelectionEnabled())
		{
			throw new FlowException("AutoLaunchSerialNumberNotFound",
					FlowManager.getActiveFlow().getDevice().getError("AutoLaunchSerialNumberNotFound")
							.getText());
		}
		ActivationKey device = null;
		Vector devices = StorageManager.getInstance().getDeviceStore().getQueue();
		if (!ActivationHelper.isNullOrEmpty(serial))
		{
			Upload deviceInstance = null;
			for (int i = 0; i < devices.size(); i++)
			{
				Upload currentDeviceInstance = (Upload) devices.elementAt(i);
				ActivationKey currentDevice = StorageManager.toDevice(currentDeviceInstance);
				// Serials compare case-insensitively; the loop does not stop at a match, so the
				// last matching queued device wins.
				if (serial.toLowerCase().equals(currentDevice.getText().toLowerCase()))
				{
					deviceInstance = currentDeviceInstance;
					device = currentDevice;
				}
			}
			if (deviceInstance == null)
			{
				throw new FlowException("AutoLaunchSerialNumberNotFound",
						FlowManager.getActiveFlow().getDevice().getError("AutoLaunchSerialNumberNotFound")
								.getText());
			} else
			{
				FlowManager.getInstance().setSelectedItem(deviceInstance);
			}
		} else
		{
			// Without a serial, the first queued device is selected; if the queue is empty,
			// nothing is selected and toDevice(null) supplies the fallback key.
			if (devices.size() > 0)
			{
				FlowManager.getInstance().setSelectedItem((Upload) devices.elementAt(0));
				device = StorageManager.toDevice((Upload) devices.elementAt(0));
			} else
			{
				device = StorageManager.toDevice(null);
			}
		}
		// Only mode one or three devices continue; any other device, or a null one, sends input
		// 18.
		if (device != null && device.isModeOneOrThree())
		{
			ActionMode firstAction = null;
			Vector actions = FlowManager.getActiveFlow().getApplications().getApplications();
			// Picks the first ActionMode whose action text equals the action, ignoring case.
			for (int i = 0; firstAction == null && i < actions.size(); i++)
			{
				if (actions.elementAt(i) instanceof ActionMode
						&& ((ActionMode) actions.elementAt(i)).getActionText().toLowerCase()
						.equals(action.toLowerCase()))
				{
					firstAction = (ActionMode) actions.elementAt(i);
				}
			}
			// redirect auto launch to activate app/otp
			if (firstAction == null)
			{
				throw new FlowException("AutoLaunchError",
						FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError")
								.getText());
			} else
			{
				LicenseFeature appInfo = null;
				// An action without a crypto-app index only builds base parameters and prepares
				// that request.
				if (firstAction != null && !firstAction.isCryptoAppIndexSet())
				{
					HttpRequest request = ActivationHelper.buildBaseParams(firstAction);
					FlowManager.getInstance().prepareRequest(request);
				} else
				{
					appInfo = device.findEntry(firstAction.getCryptoAppIndex());
					if (ActivationHelper.isFieldEnabled(firstAction))
					{
						// The field count comes from the application entry and is forced to 0 when
						// the action index is 1, so no values are needed then.
						byte dtfCount = appInfo.getFieldCount();
						if (firstAction.getIndex() == 1)
						{
							dtfCount = 0;
						}
						String[] dtfValues = new String[dtfCount];
						if (dtfCount > 0)
						{
							if (params != null)
							{
								// With exactly one field and a challenge parameter, the challenge
								// fills it; otherwise fields come from dtf1..dtfN, for example
								// "dtf1" and "dtf2" when the count is 2.
								if (dtfCount == 1 && !ActivationHelper
										.isNullOrEmpty((String) params.get("challenge")))
								{
									dtfValues[0] = (String) params.get("challenge");
								} else
								{
									for (int i = 0; i < dtfCount; i++)
									{
										dtfValues[i] = (String) params.get("dtf" + (i + 1));
									}
								}
							}
							for (int i = 0; i < dtfCount; i++)
							{
								// A missing value counts as length 0 and must still satisfy that
								// field's minimum and maximum length.
								int len = ActivationHelper.isNullOrEmpty(dtfValues[i]) ? 0
										: dtfValues[i].length();
								if (!ActivationHelper.isAlphanumericBytes(dtfValues[i])
										|| (len > appInfo.getMaxLengths()[i]) || len < appInfo.getMinLengths()[i])
								{
									throw new FlowException("AutoLaunchError",
											FlowManager.getActiveFlow().getDevice()
													.getError("AutoLaunchError").getText());
								}
							}
						}
						// The step index is the action's position in the applications list; the
						// values are set before onEnter so the step sees them.
						FlowManager.getInstance().setCurrentState(
								new OtpStep(FlowManager.getInstance().getUi(), actions.indexOf(firstAction)));
						((OtpStep) FlowManager.getInstance().getCurrentState()).setDtfValues(dtfValues);
						FlowManager.getInstance().getCurrentState().onEnter();
					} else
					{
						FlowManager.getInstance().handleInput(18);
					}
				}
			}
		} else
		{
			FlowManager.getInstance().handleInput(18);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at call sites, so the original checked or unchecked
		// object is thrown; the return type only lets callers write throw.
		throw (T) thrown;
	}

}
