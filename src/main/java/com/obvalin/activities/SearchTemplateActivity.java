/*
 * Lets the user filter a list of template names passed in the "templates_array" extra.
 * templateList keeps the full set while searchList is the list the adapter displays. searchList is
 * rebuilt on every change to the search text using a case-insensitive substring match.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.adapter.TemplatesAdapter;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class SearchTemplateActivity extends BaseActivity implements SearchView.OnQueryTextListener,View.OnClickListener {


/**
 * The adapter is given this same list object, so clearing and refilling it in place followed by
 * notifyDataSetChanged updates the display.
 */
ArrayList<String> searchList= new ArrayList<>();
    ArrayList<String> templateList= new ArrayList<>();
    private TemplatesAdapter templatesAdapter;
    private int iBack=R.id.rlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_template);

        String[] tempList=(String[])getIntent().getExtras().get("templates_array");

        for(String temp:tempList)
        {
            searchList.add(temp);
            templateList.add(temp);
        }


        SearchView searchView = findViewById(R.id.searchView);
        searchView.setQueryHint(getString(R.string.search_template));

        // Gives the search field's plate a transparent background so that no underline shows.
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.color.transparent);//remove underline from search  bar(EditText)

        RecyclerView rvTemplates = findViewById(R.id.rvTemplate);
        rvTemplates.setLayoutManager(new LinearLayoutManager(this));
        templatesAdapter = new TemplatesAdapter(this, searchList);
        rvTemplates.setAdapter(templatesAdapter);

        searchView.setOnQueryTextListener(this);
        Utils.setOnClickListener(this,findViewById(iBack));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        searchList.clear();

        for(String temp:templateList)
        {

            // Case-insensitive substring match: "ho" matches "Home Delivery", and empty text
            // matches every template because every string contains the empty string.
            if(temp.toLowerCase().contains(newText.toLowerCase()))
            {
                searchList.add(temp);
            }

        }
        templatesAdapter.notifyDataSetChanged();

        // Returning false leaves any default handling of the query to the SearchView.
        return false;
    }

    @Override
    public void onClick(View view) {
        // The back control is the only view given this listener, so any click closes the screen
        // and hides the keyboard.
        finish();
        Utils.hideSoftKeyboard(this,view);
    }
}
