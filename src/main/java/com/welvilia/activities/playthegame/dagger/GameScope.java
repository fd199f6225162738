/*
 * Scope annotation under which a component keeps one instance of each GameModule binding.
 */
package com.welvilia.activities.playthegame.dagger;

import javax.inject.Scope;

@Scope
public @interface GameScope {
}
