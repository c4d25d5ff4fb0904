/*
 * Servlet listener that empties the shared UserContext when each request ends, so values set by
 * the interceptors do not carry over to a later request.
 */
package com.dortavik.prime.billing.listener;

import com.dortavik.finance.context.UserContext;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@WebListener
public class RequestContextListener implements ServletRequestListener {

	private static final Logger log = LoggerFactory.getLogger(RequestContextListener.class);

	@Override
	public void requestDestroyed(final ServletRequestEvent sre) {
			UserContext.clear();
	}

	/**
	 * Nothing is set up here; the interceptors fill the context later.
	 */
	@Override
	public void requestInitialized(final ServletRequestEvent sre) {
	}

}
