package com.service;

import android.app.Service;

/**
 * The base of the app's services.
 */
public abstract class BaseService extends Service {
}
