/*
 * Holds the descriptive data of one cube field: description, SQL name, data type, cube type and an
 * optional date grouping. It can be built from a string map and turned back into one with getMap,
 * so the two can round-trip the field. Identity, hashing and ordering all use sqlName alone. Two
 * objects with the same sqlName but different groupings are therefore equal.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.util.cube.DateGrouping;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

class FieldMetaData implements Comparable<FieldMetaData>
{
	/**
	 * Text shown to users; copied only when the map has a "description" key.
	 */
	private String description;
	private String sqlName;
	private String type;
	private String cubeType;
	/**
	 * Null and DateGrouping.NONE both count as "not grouped" in isDateGrouped.
	 */
	private DateGrouping groupingType;
	
	public FieldMetaData()
	{
	}

	/**
	 * Keys missing from the map leave their fields null. The grouping text is turned into an enum
	 * value through DateGrouping.getDateGroupingByType.
	 */
	public FieldMetaData(Map<String, String> map)
	{
		if(map.containsKey("description"))
		{
			description = map.get("description");
		}
		
		if(map.containsKey("sqlName"))
		{
			sqlName = map.get("sqlName");
		}
		
		if(map.containsKey("type"))
		{
			type = map.get("type");
		}
		
		if(map.containsKey("cubeType"))
		{
			cubeType = map.get("cubeType");
		}
		
		if(map.containsKey("groupingType"))
		{
			groupingType = DateGrouping.getDateGroupingByType(map.get("groupingType"));
		}
	}
	
	/**
	 * True only for a non-null grouping other than NONE. Both getMap and toString use this check.
	 */
	public boolean isDateGrouped()
	{
		return groupingType != null && !"".equals(groupingType) && !groupingType.equals(DateGrouping.NONE);
	}

	/**
	 * Walks the declared fields by reflection, which can read the private fields because it runs
	 * inside this class. Null fields are skipped. The grouping is stored via its toString, and
	 * only when the field is date grouped, so NONE never reaches the map. Every other field is
	 * cast to String. A failure on one field is printed and the loop moves on to the next.
	 */
	public static Map<String, String> getMap(FieldMetaData object)
	{
		Map<String, String> result = new HashMap<String, String>();
		
		Field[] declaredFields = FieldMetaData.class.getDeclaredFields();
		
		for (Field field : declaredFields)
		{
			try
			{
				Object fieldValue = field.get(object);
				if(fieldValue != null)
				{
					if("groupingType".equals(field.getName()))
					{
						if(object.isDateGrouped())
						{
							result.put(field.getName(), fieldValue.toString());
						}
					}
					else
					{
						result.put(field.getName(), (String) fieldValue);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * For a grouped field the text is the SQL name plus " [ agrupada por <grouping> ]". Otherwise
	 * it is the bare SQL name.
	 */
	public String toString()
	{
		String string = null;
		
		if(isDateGrouped())
		{
			string = sqlName + " [ agrupada por " + groupingType +" ]";
		}
		else
		{
			string = sqlName;
		}
		
		return  string;
	}

	@Override
	public int compareTo(FieldMetaData o)
	{
		// Orders by sqlName, the same key that equals and hashCode use.
		return this.sqlName.compareTo(o.sqlName);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getSqlName()
	{
		return sqlName;
	}

	public void setSqlName(String sqlName)
	{
		this.sqlName = sqlName;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getCubeType()
	{
		return cubeType;
	}

	public void setCubeType(String cubeType)
	{
		this.cubeType = cubeType;
	}

	/**
	 * Never returns null: an ungrouped field reports DateGrouping.NONE.
	 */
	public DateGrouping getDateGrouping()
	{
		if(isDateGrouped())
		{
			return groupingType;
		}
		return DateGrouping.NONE;
	}

	public void setDateGrouping(DateGrouping dateGrouping)
	{
		this.groupingType = dateGrouping;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes sqlName only, so it stays consistent with equals below.
		result = prime * result + ((sqlName == null) ? 0 : sqlName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FieldMetaData other = (FieldMetaData) obj;
		if (sqlName == null)
		{
			if (other.sqlName != null)
				return false;
		}
		else if (!sqlName.equals(other.sqlName))
			return false;
		return true;
	}
}
