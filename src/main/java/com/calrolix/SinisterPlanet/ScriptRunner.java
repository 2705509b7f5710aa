/*
 * Compiles a script into TileCoord opcode and argument pairs. Lines are separated by semicolons,
 * and each holds an opcode and an optional integer argument separated by spaces. The script then
 * runs one instruction per step call while moving the sprite. The constructor makes two passes:
 * the first records each label, a word ending in a colon, with its line index, and the second
 * resolves GOTO and GOSUB targets against that table. step shares one stack between GOSUB return
 * addresses and LOOP start addresses, and applies heading, speed and rotation to the sprite on
 * every call, even while waiting.
 */
package com.calrolix.SinisterPlanet;

import java.util.Hashtable;
import java.util.StringTokenizer;

public final class ScriptRunner
{
	
    private float heading;
	private float speed;
	private float rotation;
	private TileCoord[] instructions;
	private int[] callStack;
	private int pc;
	private int instructionCount;
	private int waitTicks;
	private int loopCounter;
	private EnemyList sprite;
	private int stackTop = 0;
	
	public ScriptRunner(String script, EnemyList sprite)
	{
		// Room for 128 lines and 128 stack entries; every line, labels included, takes one slot,
		// so pc equals the line index.
		instructions = new TileCoord[128];
		callStack = new int[128];
		Hashtable labels = new Hashtable();
		this.sprite = sprite;
		// pass 1 records label positions, pass 2 compiles the instructions
		for (int i = 1; i <= 2; i++)
		{
			StringTokenizer tk = new StringTokenizer(script, ";");
			pc = 0;
			while (tk.hasMoreElements())
			{
				String line = tk.nextToken();
				StringTokenizer scriptTokens = new StringTokenizer(line, " ");
				String opcode = scriptTokens.nextToken();
				// Labels become no-op instructions in pass 1, and pass 2 leaves them as they are
				// because no opcode it compiles ends in a colon.
				if (i == 1 && opcode.endsWith(":"))
				{
					labels.put(opcode, Integer.valueOf(pc));
					instructions[pc] = new TileCoord(this, 4, 0);
				}
				if (i == 2)
				{
					if (opcode.equals("GOTO"))
					{
						String value = scriptTokens.nextToken();
						// The target is looked up with the colon appended, so GOTO top jumps to
						// the line top:.
						Integer instance = (Integer) labels.get(value + ":");
						instructions[pc] = new TileCoord(this, 5, instance.intValue());
					}
					if (opcode.equals("GOSUB"))
					{
						String value = scriptTokens.nextToken();
						Integer instance = (Integer) labels.get(value + ":");
						instructions[pc] = new TileCoord(this, 10, instance.intValue());
					}
					if (opcode.equals("RET"))
					{
						instructions[pc] = new TileCoord(this, 11, 0);
					}
					if (opcode.equals("DIRECTION"))
					{
						String value = scriptTokens.nextToken();
						instructions[pc] = new TileCoord(this, 1, Integer.parseInt(value));
					}
					if (opcode.equals("DIRADD"))
					{
						String value = scriptTokens.nextToken();
						instructions[pc] = new TileCoord(this, 8, Integer.parseInt(value));
					}
					if (opcode.equals("ROTATION"))
					{
						String value = scriptTokens.nextToken();
						instructions[pc] = new TileCoord(this, 13, Integer.parseInt(value));
					}
					if (opcode.equals("ROTADD"))
					{
						String value = scriptTokens.nextToken();
						instructions[pc] = new TileCoord(this, 14, Integer.parseInt(value));
					}
					if (opcode.equals("SPEED"))
					{
						String value = scriptTokens.nextToken();
						instructions[pc] = new TileCoord(this, 2, Integer.parseInt(value));
					}
					if (opcode.equals("WAIT"))
					{
						String value = scriptTokens.nextToken();
						instructions[pc] = new TileCoord(this, 3, Integer.parseInt(value));
					}
					// STOP compiles to SPEED 0, so the sprite halts but the script keeps running.
					if (opcode.equals("STOP"))
					{
						instructions[pc] = new TileCoord(this, 2, 0);
					}
					if (opcode.equals("SHOW"))
					{
						instructions[pc] = new TileCoord(this, 7, 0);
					}
					if (opcode.equals("HIDE"))
					{
						instructions[pc] = new TileCoord(this, 6, 0);
					}
					if (opcode.equals("LOOP"))
					{
						String value = scriptTokens.nextToken();
						instructions[pc] = new TileCoord(this, 15, Integer.parseInt(value));
					}
					if (opcode.equals("ENDLOOP"))
					{
						instructions[pc] = new TileCoord(this, 16, 0);
					}
					if (opcode.equals("IMGADD"))
					{
						String value = scriptTokens.nextToken();
						instructions[pc] = new TileCoord(this, 12, Integer.parseInt(value));
					}
				}
				pc++;
			}
			instructionCount = pc;
			pc = 0;
		}
		pc = 0;
		// -1 marks that no WAIT is in progress.
		waitTicks = -1;
	}
	
	private void pushReturn(int addr)
	{
		callStack[stackTop] = addr;
		stackTop++;
	}
	
	private int popReturn()
	{
		stackTop--;
		return callStack[stackTop];
	}
	
	public final boolean step()
	{
		boolean running = true;
		boolean result = false;
		TileCoord currentInstruction = instructions[pc];
		
		switch(currentInstruction.opcode)
		{
			case 1: 			// Set direction in (0-360) degrees
				heading = currentInstruction.argument;
				pc++;
				break;
			case 2: 			// Set speed
				speed = currentInstruction.argument;
				pc++;
				break;
			case 3: 			// Wait time in ticks
				// A WAIT takes its argument plus two calls: WAIT 3 loads 3, then counts 2, 1, 0
				// and -1 over four more calls and advances on the last, leaving waitTicks at -1
				// for the next WAIT.
				if (waitTicks < 0)
				{
					waitTicks = currentInstruction.argument;
				}
				else
				{
					waitTicks--;
					if (waitTicks < 0) pc++;
				}
				break;
			case 4: 			// Label (no op)
				pc++;
				break;
			case 5: 			// GoTo
				// Jumps to the label's no-op and steps past it; in top:;SPEED 5;GOTO top the GOTO
				// sets pc to 0 and then 1, so SPEED runs next.
				pc = currentInstruction.argument;
				pc++;
				break;
			case 6: 			// Set visibility false
				sprite.visible = false;
				pc++;
				break;
			case 7: 			// Set visibility true
				sprite.visible = true;
				pc++;
				break;
			case 8: 			// Add to direction angle
                heading += currentInstruction.argument;
                // Adding 360 before the modulo keeps negative sums in range; 350 plus 20 gives 730
                // % 360 = 10.
                heading = (heading + 360) % 360;
                pc++;
				break;
			case 9: 			// Halt
				running = false;
			break;
			case 10:		// push return address and GoTo
				// Saves the address after the GOSUB, where RET resumes.
				pushReturn(pc + 1);
                pc = currentInstruction.argument;
                pc++;
				break;
			case 11:		// set resume point to return address
                pc = popReturn();
                break;
			case 12:	// add to image offset
				sprite.frame += currentInstruction.argument;
				// Frames wrap within 0 to 63, so frame 62 plus 3 becomes 1.
				sprite.frame = (sprite.frame + 64) % 64;
				pc++;
				break;
			case 13: 			// set rotation
				rotation = currentInstruction.argument;
				pc++;
				break;
			case 14: 			// add to rotation
                rotation += currentInstruction.argument;
                rotation = (rotation + 360) % 360;
                pc++;
				break;
			case 15:		// begin loop
                // Pushes the LOOP's own address; ENDLOOP returns here and its pc++ lands on the
                // first body line.
                pushReturn(pc);
                loopCounter = currentInstruction.argument;
                pc++;
				break;
			case 16:		// end loop
                // With LOOP 3 the body runs three times: ENDLOOP lowers the count to 2 and then 1,
                // jumping back each time, and at 0 drops the address and continues.
                loopCounter--;
                // The LOOP address stays on the stack while iterating and is popped after the
                // last pass.
                if (loopCounter > 0)
                {
                    pc = popReturn();
                    pushReturn(pc);
                }
                else
                {
                    popReturn();
                }
                pc++;
				break;
		}
		
        if (pc >= instructionCount)
        {
            pc = 0;
        }
        else
        {
            result = running;
        }

		// Heading 0 moves toward negative y and 90 toward positive x, at speed / 10 per call;
		// SPEED 20 with DIRECTION 90 gives velocityX 2 and velocityY near 0.
		sprite.velocityX = (float)(Math.sin(Math.toRadians(heading)) * (speed /  10d));
		sprite.velocityY = (float)-(Math.cos(Math.toRadians(heading)) * (speed /  10d));
		sprite.x += sprite.velocityX;
		sprite.y += sprite.velocityY;
		sprite.rotation = rotation;
		return result;
	}
}
