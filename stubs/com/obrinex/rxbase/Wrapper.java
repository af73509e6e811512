/*
 * Stand-in for the maker's com.obrinex.rxbase library, which no registry serves: the base of the
 * plug-ins, holding the Activity that the app pushes in.
 */
package com.obrinex.rxbase;

import android.app.Activity;

import io.reactivex.subjects.BehaviorSubject;

public class Wrapper {

  public static final BehaviorSubject<Activity> activity = BehaviorSubject.create();
}
