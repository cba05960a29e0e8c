/*
 * Lifecycle states of an engine run: ready, running, finished.
 */
package com.jalnerix.rule.engine;

enum EngineRunStatus {READY, RUNNING, FINISHED}
