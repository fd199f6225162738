package com.welvilia.app.dagger;

import javax.inject.Scope;

/**
 * Scope for instances shared for the lifetime of the application component.
 */
@Scope
public @interface AppScope {
}
