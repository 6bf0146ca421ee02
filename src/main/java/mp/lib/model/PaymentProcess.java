package mp.lib.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.util.HashMap;

import mp.MpUtils;
import mp.lib.Logger;
import mp.lib.Logging;
import mp.lib.NetworkState;
import mp.lib.PaymentException;
import mp.lib.ServiceFetcher;

public final class PaymentProcess implements PaymentHandler {
	
	/** Listener, that will be notified about the result of the service fetch */
	private PaymentListener listener;

	private Context context;
	private String serviceId;
	private String sharedKey;
	
	/**
	 * 
	 * @param listener notified about the result of the service fetch
	 */
	@Override
	public final void setListener(PaymentListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Fetches the service and reports the result to the listener.
	 * 
	 * @param context the context
	 * @param serviceId service identifier
	 * @param sharedKey shared key
	 * @param version version passed on to the fetch
	 */
	@Override
	public final void start(Context context, String serviceId, String sharedKey, String version) {
		
		this.context = context;
		this.serviceId = serviceId;
		this.sharedKey = sharedKey;
		
		if (listener == null) {
			Logger logger = Logging.logger;
			return;
		}

        @SuppressWarnings("deprecation")
        boolean airplaneModeOn = (Build.VERSION.SDK_INT < 17 ? Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) : Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)) != 0;

        if (airplaneModeOn) {
        	listener.onFailure(new PaymentException(true, -72, "Airplane mode is enabled."));
        	return;
        }
		
		// Use the cached response without fetching when it is available.
		if (ResponseCache.available && !NetworkState.needsRefresh(context) && NetworkState.isConnected(context) && !NetworkState.isRefreshForced()) {
			listener.onSuccess(ResponseCache.get(serviceId, sharedKey));
			return;
		}
		
		NetworkState.getNetworkInfo(context);
		
		// Start the service fetch
		ServiceFetcher serviceFetcher = new ServiceFetcher(context);
		
		serviceFetcher.fetch(new PaymentListener() {
			
			@Override
			public final void onSuccess(PaymentResponse response) {
				if (listener != null) {
					listener.onSuccess(response);
				}
			}
			
			@Override
			public final void onFailure(IOException throwable) {
				if (listener != null) {
					
					if (throwable instanceof PaymentException) {
						final int exceptionCode = ((PaymentException) throwable).getCode();
						if (exceptionCode == -9 || 
								exceptionCode == 51 || 
								exceptionCode == 1 ||
								exceptionCode == 2 ||
								exceptionCode == 3 ||
								exceptionCode == 5 ||
								exceptionCode == 6 ||
								exceptionCode == 7 ||
								exceptionCode == 8 ||
								exceptionCode == 31 ||
								exceptionCode == 32 ||
								exceptionCode == 71 ||
								exceptionCode == 72){
							listener.onFailure(throwable);
							return;
						}
					} 
					
					// Any other kind of exception.
					else {
						HashMap<String, String> p = new HashMap<String, String>();
						p.put("Exception", throwable.getClass().toString());
						MpUtils.logEvent("Fetching failed (not FortumoException)", p);
						new StringBuilder("onServiceFetchFailure: ").append(throwable.getClass().toString());
						Logger logger = Logging.logger;
					}
					
					// Fall back to the last stored bundle.
					OnlineFetch onlineFetch = new OnlineFetch(context, serviceId, sharedKey);
					PaymentResponse response;
					try {
						response = onlineFetch.loadStored();
						
						if (response != null) {
							if (response.getBillingType() == 1 || response.getBillingType() == 4) {
								if (!NetworkState.isConnected(context)) {
									listener.onFailure(new PaymentException(true, -74, "An internet connection is required to do the payment."));
									return;
								}
							}
							
							MpUtils.logEvent("Fetching failed, using stored bundle");
							listener.onSuccess(response);
						} else {
							listener.onFailure(throwable);
						}
						return;
						
					} catch (PaymentException e) {
                        if (e.getCode() != 4) {
                            if (listener != null) {
                                listener.onFailure(e);
                            }
                            return;
                        }

                        try {
                            OfflineFetch offlineFetch = new OfflineFetch(context, serviceId, sharedKey);
                            response = offlineFetch.load(NetworkState.getNetworkInfo(context));
                            
                            if (response != null) {
                                if (listener != null) {
                                    listener.onSuccess(response);
                                }
                            }
                            else {
                                offlineFetch.clear();
                                if (listener != null) {
                                    listener.onFailure(new PaymentException(true, -2, "Offline xml is not valid or does not exist."));
                                }
                            }
                            return;
                        } catch (PaymentException e1) {
                            if (listener != null) {
                                listener.onFailure(new PaymentException(true, -2, "no network"));
                            }
                            return;
                        }
                    } 
				}
		}
	}, serviceId, sharedKey, version);
	
  }

  public interface PaymentListener {

		/**
		 * Is called with the fetched response.
		 * @param payment PaymentResponse object
		 */
		void onSuccess(PaymentResponse payment);
		/**
		 * Is called when the fetch fails.
		 * @param e the error
		 */
		void onFailure(IOException e);
	}
  
}
