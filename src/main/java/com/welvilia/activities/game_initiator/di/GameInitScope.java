/*
 * Marks bindings that one component keeps as a single instance per component.
 */
package com.welvilia.activities.game_initiator.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface GameInitScope {
}
