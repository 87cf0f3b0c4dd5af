package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.Employee;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * List of the employees. The adapter works on the list it is given, not on a copy, so add and
 * remove change the caller's list too.
 */
@EBean
public class AdapterEmployees extends BaseAdapter {

    @SystemService
    protected LayoutInflater inflater;

    private List<Employee> employees;

    public void setClients(List<Employee> employees) {
        this.employees = employees;
        notifyDataSetChanged();
    }

    public void add(Employee employee) {
        employees.add(employee);
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to the employee; nothing changes if it is absent.
     */
    public void remove(Employee employee) {
        employees.remove(employee);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (employees != null) ? employees.size() : 0;
    }

    @Override
    public Employee getItem(int position) {
        return employees.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.adapter_employees, parent, false);
        }

        Employee employee = getItem(position);

        ((TextView) rowView.findViewById(R.id.txtName)).setText(employee.name);

        // The click handler reads the employee back from this tag.
        rowView.setTag(R.id.data, employee);

        return rowView;
    }
}
