/*
 * Turns one ObjectOptions entry into hit point, speed and attack power values, using -1 for each
 * missing number and returning null when any present value is not a Double.
 */
package com.evvezo.notg;

import java.util.HashMap;

public class ARGameLvlObjectSetup
{
	ArLogging log = new ArLogging();
	
	/**
	 * Value used for a missing number; cast to float it becomes -1.0.
	 */
	public static Integer AR_LEVEL_OBJ_UNDEFINED = -1;
	
	protected float		hitPoint;
	protected float		speed;
	protected float		attackPower;
	
	
	private ARGameLvlObjectSetup()
	{
		
	}
	
	public float getHitPoint()
	{
		return hitPoint;
	}
	public void setHitPoint( float hitPoint )
	{
		this.hitPoint = hitPoint;
	}
	public float getSpeed()
	{
		return speed;
	}
	public void setSpeed( float speed )
	{
		this.speed = speed;
	}
	public float getAttackPower()
	{
		return attackPower;
	}
	public void setAttackPower( float attackPower )
	{
		this.attackPower = attackPower;
	}
	
	
	public static ARGameLvlObjectSetup objectWithDictionary( HashMap dict )
	{
		ARGameLvlObjectSetup gameLvlObjectSetup =  new ARGameLvlObjectSetup();
		
		boolean status = false;
		
		try
		{
			// A value of any other type, such as an Integer, throws ClassCastException, which is
			// logged and makes the method return null.
			Double num = ( Double )dict.get( "HitPoint" );
				
			if ( num == null )
			{
				// Example: an entry with only HitPoint 50.0 yields hitPoint 50, speed -1 and
				// attackPower -1.
				gameLvlObjectSetup.setHitPoint( ( float )AR_LEVEL_OBJ_UNDEFINED );
			}
			else
			{
				gameLvlObjectSetup.setHitPoint( num.floatValue() );
			}
				
			Double speedValue = ( Double )dict.get( "Speed" );
				
			if ( speedValue == null )
			{
				gameLvlObjectSetup.setSpeed( ( float )AR_LEVEL_OBJ_UNDEFINED );
			}
			else
			{
				gameLvlObjectSetup.setSpeed( speedValue.floatValue() );
			}
				
			num = ( Double )dict.get( "AttackPower" );
				
			if ( num == null )
			{
				gameLvlObjectSetup.setAttackPower( ( float )AR_LEVEL_OBJ_UNDEFINED );
			}
			else
			{
				gameLvlObjectSetup.setAttackPower( num.floatValue() );
			}
	
			// Set only after all three reads succeed, so any cast failure leaves it false.
			status = true;
		}
		catch( ClassCastException e )
		{
			gameLvlObjectSetup.log.warn( "", e );
		}
			
		if ( status == false )
		{
			return null;
		}
		
		return gameLvlObjectSetup;
	}
}
