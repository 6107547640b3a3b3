/*
 * Hosts a nested navigation graph driven by a bottom navigation bar, and can open its search tab
 * with the "filters" argument. onAttach requires the hosting context to implement Navigator,
 * throwing otherwise, and onDetach drops that reference.
 */
package com.lanrador.choicescript.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import common.Navigator;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telvotia.o.R;

public class GameSelectFragment extends Fragment {
   private String filters;
   private Navigator navigator;

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof Navigator) {
         navigator = (Navigator) context;
      } else {
         throw new RuntimeException(context.toString() + " must implement Navigator");
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (getArguments() != null) {
         filters = getArguments().getString("filters");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_game_select, container, false);

      // The nested NavHostFragment comes from the inflated layout, so this lookup needs that
      // layout's container with this id.
      NavHostFragment navHostFragment = (NavHostFragment) getChildFragmentManager().findFragmentById(R.id.game_select_nav_host_fragment);

      BottomNavigationView navView = root.findViewById(R.id.nav_view);
      // Passing false turns off saving and restoring each tab's back stack when the user switches
      // tabs.
      NavigationUI.setupWithNavController(navView, navHostFragment.getNavController(), false);

      if (filters != null) {
         Bundle args = new Bundle();
         args.putString("filters", filters);
         navHostFragment.getNavController().navigate(R.id.search, args);

         // Clearing filters after the first use means a later recreation of this view, e.g. on
         // returning from the back stack, does not jump to search again.
         filters = null;
      }

      return root;
   }

   @Override
   public void onDetach() {
      super.onDetach();
      navigator = null;
   }
}
