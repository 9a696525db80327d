/*
 * Abstract base type for JSON database HTTP services; adds nothing to HttpService.
 */
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.services.HttpService;

public abstract class AbstractJsonDBService extends HttpService {
}
