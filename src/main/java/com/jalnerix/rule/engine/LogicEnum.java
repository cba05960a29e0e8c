/*
 * Names the two logical connectives, and and or.
 */
package com.jalnerix.rule.engine;

enum LogicEnum {
    and,
    or
}
