package com.brivivik.whs.util.network;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Extends {@link DefaultHttpRequestRetryHandler} to provide support for URLRequest retry policies
 */
public class URLRetryPolicy extends DefaultHttpRequestRetryHandler implements IURLRetryPolicy
{
      
   private int _maximumRetries;
   private int _timeout;   
   private int _fallbackInterval;
   private URLRetryFallbackPolicy _fallbackPolicy;
   
   private int _currentRetryCount;
   
   public URLRetryPolicy(int maximumRetries, int timeout, int fallbackInterval, URLRetryFallbackPolicy fallbackPolicy) {
      // retryRequest() below does not call super, so the retry decision comes only from
      // getNextRetryInterval().
      super(maximumRetries, false);
      
      _maximumRetries = maximumRetries;
      _timeout = timeout;
      _fallbackInterval = fallbackInterval;
      _fallbackPolicy = fallbackPolicy;
      
      _currentRetryCount = 0;
   }
   
   /**
    * Copies the settings but starts again with a retry count of 0.
    */
   public URLRetryPolicy(URLRetryPolicy other) {
      this(other._maximumRetries, other._timeout, other._fallbackInterval, other._fallbackPolicy);
   }
   
   /**
    * Static creation method
    * @param maximumRetries The maximum number of retry attempts
    * @param timeout the timeout value
    * @param fallbackInterval The base fallback interval (in seconds)
    * @param fallbackPolicy the fallback strategy (IURLRetryPolicy.URLRetryFallbackPolicy)
    * @return a new URLRetryPolicy instance with the defined parameters
    */
   public static URLRetryPolicy policyWithMaximumRetries(int maximumRetries, int timeout, int fallbackInterval, URLRetryFallbackPolicy fallbackPolicy) {
      return new URLRetryPolicy(maximumRetries, timeout, fallbackInterval, fallbackPolicy);
   }
   
   @Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
	{
	   boolean result = true;
	   
	   // Each call uses up one retry. Integer.MIN_VALUE means no retry, and the sleep blocks the
	   // calling thread.
	   int time = getNextRetryInterval(true);
	   
	   if (time != Integer.MIN_VALUE)
	   {
	      if (time > 0)
	      {
	         try
            {
               Thread.sleep(time);
            }
            catch (InterruptedException e)
            {
               Thread.currentThread().interrupt();
               result = false;
            }

	      }
	   }
	   else
	      result = false;
	   
	   return result;
	}

   /**
    * Returns the wait in milliseconds, or Integer.MIN_VALUE once all retries are used or the
    * policy is unknown.
    */
   public int getNextRetryInterval(boolean bIncrementCount)
   {
      int interval = 0;
      
      if (_currentRetryCount < _maximumRetries)
      {
         if (bIncrementCount)
            _currentRetryCount++;
         
         switch (_fallbackPolicy)
         {
            case URLRetryFallbackNone:
               interval = 0;
               break;
   
            case URLRetryFallbackLinear:
   
               interval = _fallbackInterval;
               break;
   
            case URLRetryFallbackGeometric:
   
               // The interval grows with the current retry count. For example, interval 2 on the
               // third retry gives 2 * 9 = 18 s,
               // which is 18000 ms.
               interval = _fallbackInterval * (_currentRetryCount * _currentRetryCount);
               break;
   
            default:
   
               return Integer.MIN_VALUE; // Fail it!
         }
   
         // Multiply by 1000 for milliseconds.
         interval *= 1000;
      }
      else
         interval = Integer.MIN_VALUE; // No retries left
      
      return interval;
   }
   
   public int getTimeout() {
      return _timeout;
   }
    
   public int getRetryCount() {
      return _maximumRetries;
   }
   
   public int getMaximumRetryCount()
   {
      return _maximumRetries;
   }
   
   public int getCurrentRetryCount() {
      return _currentRetryCount;
   }
   
   public int reset() {
      _currentRetryCount = 0;
      
      return _currentRetryCount;
   }
}
